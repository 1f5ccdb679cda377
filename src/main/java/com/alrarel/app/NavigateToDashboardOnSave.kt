/*
 * Sets accountRoute to AccountRoute.Dashboard; no data is saved here, and only the route state
 * changes.
 */
package com.alrarel.app

import androidx.compose.runtime.MutableState
import com.alrarel.app.ui.screens.AccountRoute

internal class NavigateToDashboardOnSave(
    private val accountRoute: MutableState<AccountRoute?>,
) : Function0<Unit> {
    override fun invoke() {
        accountRoute.value = AccountRoute.Dashboard
    }
}
