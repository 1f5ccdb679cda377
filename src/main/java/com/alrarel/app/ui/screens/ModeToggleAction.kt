/*
 * Click handler for one mode; since the selection is a single string, at most one mode is selected
 * at a time.
 */
package com.alrarel.app.ui.screens

import androidx.compose.runtime.MutableState

internal class ModeToggleAction(
    private val mode: JobFeedMode,
    private val selected: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // Selecting the active mode again clears the selection.
        selected.value =
            if (selected.value == mode.key) {
                ""
            } else {
                mode.key
            }
    }
}
