package com.alrarel.app.ui.screens

import com.alrarel.app.data.AlrarelApi
import com.alrarel.app.data.ChatMessage

suspend fun editMessageBody(api: AlrarelApi, editing: ChatMessage, body: String) {
    // Errors are swallowed; the caller cannot tell whether the edit succeeded.
    runCatching { api.editMessage(editing.id, mapOf("message" to body)) }
}
