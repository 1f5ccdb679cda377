/*
 * Opens a chat by storing the given conversation in shared state; null there means no chat is
 * open.
 */
package com.alrarel.app

import androidx.compose.runtime.MutableState

import com.alrarel.app.data.Conversation

internal class OpenChatCallback(
    private val openChat: MutableState<Conversation?>,
) : (Conversation) -> Unit {
    override fun invoke(conversation: Conversation) {
        openChat.value = conversation
    }
}
