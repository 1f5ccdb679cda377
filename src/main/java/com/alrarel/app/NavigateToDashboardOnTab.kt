/*
 * Callback that puts the shared accountRoute state back on AccountRoute.Dashboard; tab state is
 * not touched.
 */
package com.alrarel.app

import androidx.compose.runtime.MutableState
import com.alrarel.app.ui.screens.AccountRoute

internal class NavigateToDashboardOnTab(
    private val accountRoute: MutableState<AccountRoute?>,
) : Function0<Unit> {
    override fun invoke() {
        accountRoute.value = AccountRoute.Dashboard
    }
}
