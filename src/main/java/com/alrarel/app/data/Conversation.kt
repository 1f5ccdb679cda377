/*
 * Holds one conversation summary: the other user, the last message and its time, and the unread
 * count.
 */
package com.alrarel.app.data

import com.google.gson.annotations.SerializedName

data class Conversation(
    val id: Long,
    @SerializedName("other_user") val otherUser: ChatUser? = null,
    @SerializedName("last_message") val lastMessage: String? = null,
    @SerializedName("last_message_time") val lastMessageTime: String? = null,
    @SerializedName("unread_count") val unreadCount: Int = 0,
)
