/*
 * Callback that copies each edited subject text into the shared subject state.
 */
package com.alrarel.app.ui.screens

import androidx.compose.runtime.MutableState

internal class FeedbackSubjectChanged(
    private val subject: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        subject.value = value
    }
}
