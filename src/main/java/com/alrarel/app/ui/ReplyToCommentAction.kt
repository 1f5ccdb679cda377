/*
 * Targets a reply at this comment by storing its id in replyTo and starts a blank draft with no
 * notice, so nothing carries over from another comment.
 */
package com.alrarel.app.ui

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import com.alrarel.app.data.PublicComment

internal class ReplyToCommentAction(
    private val comment: PublicComment,
    private val replyTo: MutableLongState,
    private val replyText: MutableState<String>,
    private val replyNotice: MutableState<Pair<Boolean, String>?>,
) : () -> Unit {
    override fun invoke() {
        replyTo.longValue = comment.id
        replyText.value = ""
        replyNotice.value = null
    }
}
