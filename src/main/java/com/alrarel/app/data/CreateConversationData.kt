/*
 * Result of opening a conversation: a required id, an optional created flag and the other user.
 */
package com.alrarel.app.data

import com.google.gson.annotations.SerializedName

data class CreateConversationData(
    @SerializedName("conversation_id") val conversationId: Long,
    val created: Boolean? = null,
    @SerializedName("other_user") val otherUser: ChatUser? = null,
)
