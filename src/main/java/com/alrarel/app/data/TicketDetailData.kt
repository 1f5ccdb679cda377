/*
 * Groups one ticket with its replies; replies defaults to an empty list.
 */
package com.alrarel.app.data

data class TicketDetailData(
    val ticket: Ticket? = null,
    val replies: List<TicketReply> = emptyList()
)
