/*
 * Holds a ticket summary decoded by Gson; id is the only constructor argument without a default,
 * and every other field may be null.
 */
package com.alrarel.app.data

import com.google.gson.annotations.SerializedName

data class Ticket(
    val id: Long,
    @SerializedName("ticket_number") val ticketNumber: String? = null,
    val subject: String? = null,
    val category: String? = null,
    val priority: String? = null,
    val status: String? = null,
    @SerializedName("created_at") val createdAt: String? = null,
    @SerializedName("updated_at") val updatedAt: String? = null
)
