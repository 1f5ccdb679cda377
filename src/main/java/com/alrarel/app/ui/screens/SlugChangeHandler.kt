/*
 * Returns a callback that writes each new text into slug state.
 */
package com.alrarel.app.ui.screens

import androidx.compose.runtime.MutableState

internal fun SlugChangeHandler(slug: MutableState<String>): (String) -> Unit {
    return { v -> slug.value = v }
}
