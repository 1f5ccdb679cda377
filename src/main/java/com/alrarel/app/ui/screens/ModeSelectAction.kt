/*
 * Selecting a mode writes its key into the shared selected state, replacing any earlier choice.
 */
package com.alrarel.app.ui.screens

import androidx.compose.runtime.MutableState

internal class ModeSelectAction(private val mode: SearchMode, private val selected: MutableState<String?>) : () -> Unit {
    override fun invoke() {
        selected.value = mode.key
    }
}
