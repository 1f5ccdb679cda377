/*
 * Callback bound to one rating value i, storing it in rating when invoked.
 */
package com.alrarel.app.ui.screens

import androidx.compose.runtime.MutableState

internal class FeedbackRatingSelect(
    private val i: Int,
    private val rating: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        rating.value = i
    }
}
