package com.alrarel.app.ui.screens

import com.alrarel.app.data.AlrarelApi
import com.alrarel.app.data.ChatMessage
import com.alrarel.app.data.Conversation

private suspend fun fetchLatestMessages(api: AlrarelApi, conversation: Conversation): List<ChatMessage> {
    // Up to 50 messages before the current time in milliseconds. Any failure or missing data gives
    // an empty list.
    return runCatching { api.messages(conversation.id, limit = 50, before = System.currentTimeMillis()).data?.messages.orEmpty() }
        .getOrDefault(emptyList())
}
