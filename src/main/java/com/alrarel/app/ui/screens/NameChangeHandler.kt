/*
 * Returns a callback that writes each new text into name state.
 */
package com.alrarel.app.ui.screens

import androidx.compose.runtime.MutableState

internal fun NameChangeHandler(name: MutableState<String>): (String) -> Unit {
    return { v -> name.value = v }
}
