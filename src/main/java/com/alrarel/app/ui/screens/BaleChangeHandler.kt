/*
 * Returns a callback that writes each new text into bale state.
 */
package com.alrarel.app.ui.screens

import androidx.compose.runtime.MutableState

internal fun BaleChangeHandler(bale: MutableState<String>): (String) -> Unit {
    return { v -> bale.value = v }
}
