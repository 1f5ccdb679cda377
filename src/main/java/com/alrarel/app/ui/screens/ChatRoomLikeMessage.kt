/*
 * Likes one message through the API and copies the server's like count and liked flag onto the
 * matching list entry.
 */
package com.alrarel.app.ui.screens

import androidx.compose.runtime.MutableState
import com.alrarel.app.data.AlrarelApi
import com.alrarel.app.data.ChatMessage

suspend fun likeChatMessage(
    api: AlrarelApi,
    message: ChatMessage,
    messages: MutableState<List<ChatMessage>>,
) {
    val response = runCatching { api.likeMessage(message.id) }.getOrNull()
    // Failure or absent data returns, leaving the list unchanged.
    val result = response?.data ?: return
    messages.value = messages.value.map { current ->
        if (current.id == message.id) {
            current.copy(likeCount = result.likes, liked = result.liked)
        } else {
            current
        }
    }
}
