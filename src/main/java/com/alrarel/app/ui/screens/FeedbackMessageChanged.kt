package com.alrarel.app.ui.screens

import androidx.compose.runtime.MutableState

/**
 * Text-field callback where each edit replaces the whole message.
 */
private class FeedbackMessageChanged(
    private val message: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        message.value = it
    }
}
