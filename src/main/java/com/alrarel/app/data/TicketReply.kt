/*
 * Holds one ticket reply decoded by Gson; isAdmin defaults to false, and every other field except
 * id may be null.
 */
package com.alrarel.app.data

import com.google.gson.annotations.SerializedName

data class TicketReply(
    val id: Long,
    val text: String? = null,
    @SerializedName("attachment_url") val attachmentUrl: String? = null,
    @SerializedName("is_admin") val isAdmin: Boolean = false,
    val name: String? = null,
    @SerializedName("created_at") val createdAt: String? = null
)
