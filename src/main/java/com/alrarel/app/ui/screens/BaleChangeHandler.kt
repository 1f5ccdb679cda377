package com.alrarel.app.ui.screens

import androidx.compose.runtime.MutableState

/**
 * Returns a setter that stores each Bale edit unchanged, untrimmed.
 */
internal fun BaleChangeHandler(bale: MutableState<String>): (String) -> Unit {
    val bale1 = bale
    return { v -> bale1.value = v }
}
