package com.alrarel.app.ui.screens

import androidx.compose.runtime.MutableState

import com.alrarel.app.data.AlrarelApi
import com.alrarel.app.data.Conversation

// گفتگو را در سرور حذف می‌کند و در هر حال آن را از فهرست برمی‌دارد.
internal suspend fun deleteChatConversation(
    api: AlrarelApi, conversation: Conversation,
    itemsState: MutableState<List<Conversation>>,
    pendingDeleteState: MutableState<Conversation?>
) {
    // Server failures are ignored; the row is removed locally and the pending delete cleared
    // regardless.
    runCatching { api.deleteConversation(conversation.id) }
    itemsState.value = itemsState.value.filterNot { it.id == conversation.id }
    pendingDeleteState.value = null
}
