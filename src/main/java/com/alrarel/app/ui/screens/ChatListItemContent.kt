/*
 * Builds one chat-list row from the conversation at index and passes its display values and
 * callbacks to ConversationRow. Missing user data or a missing last message fall back to
 * placeholder text. Delete only stores the conversation in the shared pending state, and picker
 * mode swaps delete for a selection flag.
 */
package com.alrarel.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.alrarel.app.data.Conversation

/** رندر هر ردیف فهرست گفتگوها. */
@Composable
internal fun LazyItemScope.ChatListItemContent(
    index: Int, items: List<Conversation>, pickerMode: Boolean,
    selectedIds: Set<Long>,
    onToggle: ((Conversation) -> Unit)?,
    onOpen: (Conversation) -> Unit,
    pendingDeleteState: MutableState<Conversation?>
) {
    val conversation = items[index]
    val name = conversation.otherUser?.name ?: "گفتگو"
    val sub = conversation.otherUser?.businessName
    // Both null and whitespace-only messages, such as "  ", show the placeholder.
    val last = conversation.lastMessage.orEmpty().ifBlank { "هنوز پیامی نیست" }
    val time = relativeTime(conversation.lastMessageTime)
    val unread = conversation.unreadCount
    val img = conversation.otherUser?.profileImage
    val isOnline = conversation.otherUser?.isOnline == true
    val isVerified = conversation.otherUser?.isVerified == true
    // Null outside picker mode; inside it, true or false by selectedIds membership.
    val picked: Boolean? = if (pickerMode) selectedIds.contains(conversation.id) else null

    // لمبدای هر ردیف یک‌بار (با تغییر فهرست/حالت)، نه برای هر رِندر
    val onDelete: (() -> Unit)? = if (pickerMode) null
        else remember(conversation) { { pendingDeleteState.value = conversation } }
    // Keyed on every captured value, so a changed mode or callback rebuilds the lambda instead of
    // keeping a stale one.
    val onClick: () -> Unit = remember(pickerMode, onToggle, conversation, onOpen) {
        {
            // In picker mode without onToggle, the click falls back to onOpen.
            val action = if (pickerMode && onToggle != null) onToggle else onOpen
            action(conversation)
        }
    }

    ConversationRow(name, sub, last, time, unread, img, isOnline, isVerified, picked, onDelete, onClick)
}
