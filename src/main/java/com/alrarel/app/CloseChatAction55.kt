/*
 * Callback that closes the current conversation by setting the shared open-chat state to null.
 */
package com.alrarel.app

import androidx.compose.runtime.MutableState
import com.alrarel.app.data.Conversation

class CloseChatAction55(private val openChat: MutableState<Conversation?>) : () -> Unit {
    override fun invoke() {
        openChat.value = null
    }
}
