/*
 * Stores the captured message as the selected action message in shared state when invoked.
 */
package com.alrarel.app.ui.screens

import androidx.compose.runtime.MutableState
import com.alrarel.app.data.ChatMessage

internal class SetActionMessageAction(private val msg: ChatMessage, private val actionMsg: MutableState<ChatMessage?>) : () -> Unit {
    override fun invoke() { actionMsg.value = msg }
}
