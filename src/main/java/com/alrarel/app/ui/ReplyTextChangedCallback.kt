/*
 * Keeps the reply draft to at most 2000 characters, dropping anything longer such as a pasted
 * excess, and clears the reply notice.
 */
package com.alrarel.app.ui

import androidx.compose.runtime.MutableState

internal class ReplyTextChangedCallback(
    private val replyText: MutableState<String>,
    private val replyNotice: MutableState<Pair<Boolean, String>?>,
) : (String) -> Unit {
    override fun invoke(newText: String) {
        replyText.value = newText.take(2000)
        replyNotice.value = null
    }
}
