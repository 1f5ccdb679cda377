package com.alrarel.app.ui.screens

import com.alrarel.app.data.AlrarelApi
import com.alrarel.app.data.ChatMessage
import com.alrarel.app.data.Conversation

internal suspend fun fetchLatestMessages(api: AlrarelApi, conversation: Conversation): List<ChatMessage> {
    // The latest 50 messages; the current time as nonce keeps the URL uncached. Any failure or
    // missing data gives an empty list.
    return runCatching { api.messages(conversation.id, perPage = 50, nonce = System.currentTimeMillis()).data?.messages.orEmpty() }
        .getOrDefault(emptyList())
}
