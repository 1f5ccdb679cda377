/*
 * Returns a callback that writes each new text into eitaa state.
 */
package com.alrarel.app.ui.screens

import androidx.compose.runtime.MutableState

internal fun EitaaChangeHandler(eitaa: MutableState<String>): (String) -> Unit {
    return { v -> eitaa.value = v }
}
