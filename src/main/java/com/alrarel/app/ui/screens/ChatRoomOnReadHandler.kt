/*
 * Reacts to a read event from the other side by marking every message sent by the session's user
 * as read in messagesState.
 */
package com.alrarel.app.ui.screens

import androidx.compose.runtime.MutableState
import com.alrarel.app.data.ChatMessage
import com.alrarel.app.data.Conversation
import com.alrarel.app.data.Session
import org.json.JSONObject

internal class ChatRoomOnReadHandler(
    private val conversation: Conversation,
    private val session: Session,
    private val messagesState: MutableState<List<ChatMessage>>,
) : (JSONObject) -> Unit {
    override fun invoke(payload: JSONObject) {
        // A missing conversation_id reads as 0 through optLong, so it matches only a conversation
        // whose id is 0.
        if (payload.optLong("conversation_id") != conversation.id || payload.optLong("user_id") == session.userId) return
        messagesState.value = messagesState.value.map { message ->
            if (message.senderId == session.userId) {
                // An existing readAt is kept; only a null one gets the placeholder text.
                message.copy(isRead = true, readAt = message.readAt ?: "now")
            } else {
                message
            }
        }
    }
}
