/*
 * Wraps a list of tickets that defaults to empty rather than null.
 */
package com.alrarel.app.data

data class TicketsData(
    val tickets: List<Ticket> = emptyList()
)
