/*
 * Submits the trimmed review text with the current rating through onSubmit on a coroutine, with
 * busy set while it runs and the returned pair shown as the notice.
 */
package com.alrarel.app.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ReviewSubmitAction(
    private val scope: CoroutineScope,
    private val text: MutableState<String>,
    private val notice: MutableState<Pair<Boolean, String>?>,
    private val busy: MutableState<Boolean>,
    private val onSubmit: suspend (String, Int) -> Pair<Boolean, String>,
    private val rating: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        val text = text.value.trim()
        // An empty trimmed text gets a failure pair with a prompt message instead of a submission,
        // and busy is never set.
        if (text.isEmpty()) {
            notice.value = false to "لطفاً نظر خود را وارد کنید."
            return
        }
        busy.value = true
        scope.launch {
            val r = onSubmit(text, rating.intValue)
            notice.value = r
            busy.value = false
        }
    }
}
