/*
 * Sets accountRoute to AccountRoute.Dashboard and nothing else; the route change is its only
 * effect.
 */
package com.alrarel.app

import androidx.compose.runtime.MutableState
import com.alrarel.app.ui.screens.AccountRoute

internal class NavigateToDashboardOnDelete(
    private val accountRoute: MutableState<AccountRoute?>,
) : Function0<Unit> {
    override fun invoke() {
        accountRoute.value = AccountRoute.Dashboard
    }
}
