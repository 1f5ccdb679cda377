/*
 * Returns a callback that writes each new text into instagram state.
 */
package com.alrarel.app.ui.screens

import androidx.compose.runtime.MutableState

internal fun InstagramChangeHandler(instagram: MutableState<String>): (String) -> Unit {
    return { v -> instagram.value = v }
}
