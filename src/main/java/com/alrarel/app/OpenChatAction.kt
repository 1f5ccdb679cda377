/*
 * Opens a conversation by id: it hides the inbox, switches to tab index 4 and sets the open chat.
 */
package com.alrarel.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.alrarel.app.data.Conversation

internal class OpenChatAction(
    private val openInbox: MutableState<Boolean>,
    private val tab: MutableIntState,
    private val openChat: MutableState<Conversation?>,
) : (Long) -> Unit {
    override fun invoke(conversationId: Long) {
        openInbox.value = false
        tab.intValue = 4
        // The Conversation is built from the id alone, so any other fields it has are not filled
        // in here.
        openChat.value = Conversation(id = conversationId)
    }
}
