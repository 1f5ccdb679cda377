/*
 * Pairs a create-ticket message with the resulting Ticket, both nullable.
 */
package com.alrarel.app.data

data class TicketCreateData(
    val message: String? = null,
    val ticket: Ticket? = null
)
