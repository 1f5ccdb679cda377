/*
 * Holds one conversation's id, its other participant and a blocked flag, read from snake_case JSON
 * keys.
 */
package com.alrarel.app.data

import com.google.gson.annotations.SerializedName

data class ConversationDetailData(
    val id: Long? = null,
    @SerializedName("other_user") val otherUser: ChatUser? = null,
    @SerializedName("is_blocked") val isBlocked: Boolean = false,
)
