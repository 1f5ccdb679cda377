/*
 * Does the same as OpenSupportAction but for a given ticket: it closes the inbox, stores the
 * ticket id and routes to Support.
 */
package com.alrarel.app

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.alrarel.app.ui.screens.AccountRoute

internal class OpenSupportTicketAction(
    private val openInbox: MutableState<Boolean>,
    private val supportTicketId: MutableLongState,
    private val accountRoute: MutableState<AccountRoute?>,
) : (Long) -> Unit {
    override fun invoke(ticketId: Long) {
        openInbox.value = false
        // The id is stored unchecked, so passing 0L gives the same state as OpenSupportAction.
        supportTicketId.longValue = ticketId
        accountRoute.value = AccountRoute.Support
    }
}
