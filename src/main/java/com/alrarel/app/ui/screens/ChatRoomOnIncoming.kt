/*
 * Filters socket payloads down to messages for this conversation and passes each one, with its
 * conversation id filled in, to appendIncoming along with the shared header, list and scroll
 * state.
 */
package com.alrarel.app.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.alrarel.app.data.ChatMessage
import com.alrarel.app.data.Conversation
import com.alrarel.app.data.toChatMessage
import com.alrarel.app.data.unwrapChatPayload
import org.json.JSONObject

/**
 * Socket handler for "new message" + "notify" events
 * scoped to this conversation. Hands matching messages to
 * `appendIncoming`.
 */
class ChatRoomOnIncoming(
    private val conversation: Conversation,
    private val context: Context,
    private val header: MutableState<Conversation>,
    private val messages: MutableState<List<ChatMessage>>,
    private val stickToBottom: MutableState<Boolean>,
) : (JSONObject) -> Unit {
    override fun invoke(payload: JSONObject) {
        val msg = payload.unwrapChatPayload().toChatMessage()
        // A missing or non-positive conversation id is taken as this conversation, so payloads
        // without one are kept.
        val msgConvId = msg.conversationId?.takeIf { it > 0 }
            ?: conversation.id
        if (msgConvId != conversation.id) return
        // Ids of zero or below are dropped.
        if (msg.id <= 0) return
        appendIncoming(
            conversation,
            context,
            header,
            messages,
            stickToBottom,
            msg.copy(conversationId = msgConvId),
        )
    }
}
