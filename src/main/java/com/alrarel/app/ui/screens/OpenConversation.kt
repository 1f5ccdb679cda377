package com.alrarel.app.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState

import com.alrarel.app.data.AlrarelApi
import com.alrarel.app.data.ChatUser
import com.alrarel.app.data.Conversation
import kotlinx.coroutines.CancellationException

// گفتگوی موجود را باز می‌کند یا برای کاربر یک گفتگوی تازه می‌سازد و آن را بالای فهرست می‌گذارد.
internal suspend fun openConversation(
    existing: Conversation?, pickerMode: Boolean, onToggle: ((Conversation) -> Unit)?,
    onOpen: (Conversation) -> Unit,
    user: ChatUser, api: AlrarelApi, itemsState: MutableState<List<Conversation>>,
    queryState: MutableState<String>, foundState: MutableState<List<ChatUser>>, context: Context
) {
    val conversation = existing ?: run {
        // A failure says so and opens nothing; a cancelled call stays cancelled.
        val created = runCatching { api.createConversation(mapOf("user_id" to user.userId)) }
            .onFailure { if (it is CancellationException) throw it }
            .getOrNull()?.data ?: return Toast.makeText(context, "شروع گفتگو ناموفق بود", Toast.LENGTH_SHORT).show()
        // Falls back to the picked user when the response omits the other user.
        Conversation(id = created.conversationId, otherUser = created.otherUser ?: user)
    }
    // Moves it to the top; the filter keeps the id unique.
    itemsState.value = listOf(conversation) + itemsState.value.filterNot { it.id == conversation.id }
    val action = if (pickerMode && onToggle != null) onToggle else onOpen
    action(conversation)
    queryState.value = ""; foundState.value = emptyList()
}
