/*
 * Waits 2.5 seconds, then tells the socket that typing stopped in the current conversation.
 */
package com.alrarel.app.ui.screens

import androidx.compose.runtime.MutableState
import com.alrarel.app.data.ChatSocket
import com.alrarel.app.data.Conversation
import kotlinx.coroutines.delay

suspend fun clearTypingAfterDelay(socket: ChatSocket, header: MutableState<Conversation>) {
    delay(2500)
    // The header is read after the delay, so the conversation current at that moment is used.
    socket.typing(header.value.id, false)
}
