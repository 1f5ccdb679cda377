/*
 * Zero-argument callback that, when invoked, writes the Dashboard route into the shared account
 * route state.
 */
package com.alrarel.app

import androidx.compose.runtime.MutableState
import com.alrarel.app.ui.screens.AccountRoute

class AccountDashboardAction50(private val accountRoute: MutableState<AccountRoute?>) : () -> Unit {
    override fun invoke() {
        accountRoute.value = AccountRoute.Dashboard
    }
}
