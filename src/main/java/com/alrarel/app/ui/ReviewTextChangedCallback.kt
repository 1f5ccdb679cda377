/*
 * Caps the review draft at 2000 characters, so a 2500-character paste keeps its first 2000, and
 * clears the notice.
 */
package com.alrarel.app.ui

import androidx.compose.runtime.MutableState

internal class ReviewTextChangedCallback(
    private val text: MutableState<String>,
    private val notice: MutableState<Pair<Boolean, String>?>,
) : (String) -> Unit {
    override fun invoke(newText: String) {
        text.value = newText.take(2000)
        notice.value = null
    }
}
