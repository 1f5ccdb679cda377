/*
 * Callback bound to one type id, storing it in type when an option is clicked.
 */
package com.alrarel.app.ui.screens

import androidx.compose.runtime.MutableState

private class FeedbackTypeOptionClick(
    private val id: String,
    private val type: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        type.value = id
    }
}
