package com.alrarel.app.ui.screens

import androidx.compose.runtime.MutableState
import com.alrarel.app.data.ChatMessage
import org.json.JSONObject

/**
 * "chat message deleted" socket handler. Filters the message
 * with the given id out of the list.
 */
class ChatRoomOnDeleted(
    private val messages: MutableState<List<ChatMessage>>,
) : (JSONObject) -> Unit {
    override fun invoke(payload: JSONObject) {
        // A missing or non-numeric id reads as 0, so only messages whose id is 0 are removed.
        val deletedId = payload.optLong("id")
        messages.value = messages.value.filter { it.id != deletedId }
    }
}
