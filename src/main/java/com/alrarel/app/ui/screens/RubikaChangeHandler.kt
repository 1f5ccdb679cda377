/*
 * Returns a callback that writes each new text into rubika state.
 */
package com.alrarel.app.ui.screens

import androidx.compose.runtime.MutableState

internal fun RubikaChangeHandler(rubika: MutableState<String>): (String) -> Unit {
    return { v -> rubika.value = v }
}
