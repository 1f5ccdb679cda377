/*
 * Holds one chat message as received over JSON, with SerializedName mapping the snake_case keys
 * onto camelCase properties. Every parameter has a default, so Kotlin also generates a no-argument
 * constructor.
 */
package com.alrarel.app.data

import com.google.gson.annotations.SerializedName

/**
 * Time fields stay as raw strings. The reply fields carry the quoted message's id, text and sender
 * inline, and messageType falls back to "text".
 */
data class ChatMessage(
    val id: Long = 0,
    @SerializedName("conversation_id") val conversationId: Long = 0,
    @SerializedName("sender_id") val senderId: Long = 0,
    val message: String? = null,
    @SerializedName("message_type") val messageType: String? = "text",
    @SerializedName("attachment_url") val attachmentUrl: String? = null,
    @SerializedName("media_duration") val mediaDuration: Int? = null,
    @SerializedName("created_at") val createdAt: String? = null,
    @SerializedName("is_read") val isRead: Boolean = false,
    @SerializedName("read_at") val readAt: String? = null,
    @SerializedName("delivered_at") val deliveredAt: String? = null,
    @SerializedName("edited_at") val editedAt: String? = null,
    @SerializedName("reply_to_message_id") val replyToMessageId: Long? = null,
    @SerializedName("reply_text") val replyText: String? = null,
    @SerializedName("reply_sender_id") val replySenderId: Long? = null,
    @SerializedName("like_count") val likeCount: Int = 0,
    val liked: Boolean = false,
)
