package com.alrarel.app.ui.screens

import androidx.compose.runtime.MutableState
import com.alrarel.app.data.ChatMessage
import org.json.JSONObject

/**
 * "chat message edited" socket handler. Replaces the message's
 * text + edited_at fields with the server payload.
 */
class ChatRoomOnEdited(
    private val messages: MutableState<List<ChatMessage>>,
) : (JSONObject) -> Unit {
    override fun invoke(payload: JSONObject) {
        val editedId = payload.optLong("id")
        // Missing message or edited_at keys become empty strings, and these still overwrite the
        // matched message's fields.
        val newText = payload.optString("message")
        val editedAt = payload.optString("edited_at")
        messages.value = messages.value.map {
            if (it.id == editedId) it.copy(message = newText, editedAt = editedAt) else it
        }
    }
}
