/*
 * When called as a no-argument function, writes the held ticket's id into the shared open-id
 * state.
 */
package com.alrarel.app.ui.screens

import androidx.compose.runtime.MutableLongState
import com.alrarel.app.data.Ticket

internal class SupportTicketOpenAction(
    private val ticket: Ticket,
    private val openIdState: MutableLongState
) : () -> Unit {
    override fun invoke() {
        openIdState.longValue = ticket.id
    }
}
