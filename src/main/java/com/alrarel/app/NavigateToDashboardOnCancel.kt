/*
 * Callback that returns accountRoute to AccountRoute.Dashboard; no other state is reset here.
 */
package com.alrarel.app

import androidx.compose.runtime.MutableState
import com.alrarel.app.ui.screens.AccountRoute

internal class NavigateToDashboardOnCancel(
    private val accountRoute: MutableState<AccountRoute?>,
) : Function0<Unit> {
    override fun invoke() {
        accountRoute.value = AccountRoute.Dashboard
    }
}
