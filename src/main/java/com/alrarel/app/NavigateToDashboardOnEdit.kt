/*
 * Callback that writes AccountRoute.Dashboard into the shared accountRoute state, overwriting the
 * current route.
 */
package com.alrarel.app

import androidx.compose.runtime.MutableState
import com.alrarel.app.ui.screens.AccountRoute

internal class NavigateToDashboardOnEdit(
    private val accountRoute: MutableState<AccountRoute?>,
) : Function0<Unit> {
    override fun invoke() {
        accountRoute.value = AccountRoute.Dashboard
    }
}
