/*
 * Leaves reply mode by putting replyTo back to 0L, the value a successful reply submission also
 * sets, and emptying the draft.
 */
package com.alrarel.app.ui

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

internal class ReplyClearAction(
    private val replyTo: MutableLongState,
    private val replyText: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        replyTo.longValue = 0L
        replyText.value = ""
    }
}
