/*
 * Callback that copies each edited message text into the shared message state.
 */
package com.alrarel.app.ui.screens

import androidx.compose.runtime.MutableState

internal class FeedbackMessageChanged(
    private val message: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        message.value = value
    }
}
