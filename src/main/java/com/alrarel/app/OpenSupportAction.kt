/*
 * Opens support with no ticket chosen: it hides the inbox, sets the ticket id to 0L and routes the
 * account screen to Support.
 */
package com.alrarel.app

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.alrarel.app.ui.screens.AccountRoute

internal class OpenSupportAction(
    private val openInbox: MutableState<Boolean>,
    private val supportTicketId: MutableLongState,
    private val accountRoute: MutableState<AccountRoute?>,
) : () -> Unit {
    override fun invoke() {
        openInbox.value = false
        // This replaces any ticket id left by OpenSupportTicketAction.
        supportTicketId.longValue = 0L
        accountRoute.value = AccountRoute.Support
    }
}
