/*
 * Callback bound to one type id, storing it in type when a chip is clicked.
 */
package com.alrarel.app.ui.screens

import androidx.compose.runtime.MutableState

internal class FeedbackTypeChipClick(
    private val id: String,
    private val type: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        type.value = id
    }
}
