/*
 * Sends the trimmed reply draft for the bound comment through onReply on a coroutine, with
 * replyBusy set while it runs, then shows the returned pair as replyNotice.
 */
package com.alrarel.app.ui

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import com.alrarel.app.data.PublicComment

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ReplySubmitAction(
    private val scope: CoroutineScope,
    private val replyText: MutableState<String>,
    private val replyBusy: MutableState<Boolean>,
    private val onReply: suspend (Long, String) -> Pair<Boolean, String>,
    private val comment: PublicComment,
    private val replyNotice: MutableState<Pair<Boolean, String>?>,
    private val replyTo: MutableLongState,
) : () -> Unit {
    override fun invoke() {
        val text = replyText.value.trim()
        // A whitespace-only draft is dropped silently, with no notice and no busy flag.
        if (text.isEmpty()) return
        replyBusy.value = true
        scope.launch {
            val r = onReply(comment.id, text)
            replyBusy.value = false
            replyNotice.value = r
            // Only a true first element clears the draft and replyTo; on failure both stay so the
            // user can retry.
            if (r.first) {
                replyText.value = ""
                replyTo.longValue = 0L
            }
        }
    }
}
