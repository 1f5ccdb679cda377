/*
 * Callback that sets the support ticket id state to 0L and switches the account route back to
 * Dashboard.
 */
package com.alrarel.app

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.alrarel.app.ui.screens.AccountRoute

class SupportTicketResetAction46(private val supportTicketId: MutableLongState, private val accountRoute: MutableState<AccountRoute?>) : () -> Unit {
    override fun invoke() {
        supportTicketId.longValue = 0L
        accountRoute.value = AccountRoute.Dashboard
    }
}
