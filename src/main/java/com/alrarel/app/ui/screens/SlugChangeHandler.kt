package com.alrarel.app.ui.screens

import androidx.compose.runtime.MutableState

/**
 * Raw text is kept here; cleanup happens only in the availability check.
 */
internal fun SlugChangeHandler(slug: MutableState<String>): (String) -> Unit {
    val slug1 = slug
    return { v -> slug1.value = v }
}
