/*
 * Receives incoming chat messages from a flow and drops those meant for other conversations or
 * lacking a positive id. The rest go to appendIncoming with their conversation id filled in. A
 * message that was not already in the list and was not sent by the session's user also plays a tap
 * sound when the app is visible and sends a read notice over the socket.
 */
package com.alrarel.app.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.alrarel.app.data.ChatMessage
import com.alrarel.app.data.ChatSocket
import com.alrarel.app.data.Conversation
import com.alrarel.app.data.Session
import com.alrarel.app.alrarelApp
import com.alrarel.app.ChatNotifier
import kotlinx.coroutines.flow.FlowCollector

internal class ChatRoomMessageCollector(
    private val conversation: Conversation,
    private val session: Session,
    private val context: Context,
    private val socket: ChatSocket,
    private val headerState: MutableState<Conversation>,
    private val messagesState: MutableState<List<ChatMessage>>,
    private val stickToBottomState: MutableState<Boolean>,
) : FlowCollector<ChatMessage> {
    override suspend fun emit(message: ChatMessage) {
        // A non-positive conversationId falls back to this conversation, e.g. 0 becomes
        // conversation.id.
        val targetConversationId = message.conversationId.takeIf { it > 0 } ?: conversation.id
        // Accepts either the id the collector was built with or the current header id, since
        // headerState may have moved to another conversation.
        if (targetConversationId != conversation.id && targetConversationId != headerState.value.id) return
        // Messages without a positive id are dropped before any state changes.
        if (message.id <= 0) return
        val previousMessages = messagesState.value
        // Checked before appendIncoming so the result reflects the list as it was before this
        // message could be added.
        val isExisting = previousMessages.any { previous -> previous.id == message.id }
        appendIncoming(
            conversation = conversation,
            context = context,
            headerState = headerState,
            messagesState = messagesState,
            stickToBottomState = stickToBottomState,
            message = message.copy(
                conversationId = targetConversationId,
            ),
        )
        // Only a newly seen message from the other side plays a sound and is marked read.
        if (!isExisting && message.senderId != session.userId) {
            if (context.alrarelApp.appVisible) {
                ChatNotifier.playTapSound(context)
            }
            socket.read(conversation.id)
        }
    }
}
