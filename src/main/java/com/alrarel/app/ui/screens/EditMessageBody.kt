package com.alrarel.app.ui.screens

import com.alrarel.app.data.AlrarelApi
import com.alrarel.app.data.ChatMessage

suspend fun editMessageBody(api: AlrarelApi, editing: ChatMessage, body: String): Boolean =
    // False when the request fails or the server refuses the edit.
    runCatching { api.editMessage(editing.id, mapOf("message" to body)).success }.getOrDefault(false)
