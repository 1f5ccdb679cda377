package com.alrarel.app.ui.screens

import androidx.compose.runtime.MutableState

/**
 * Returns a setter that stores each Eitaa edit unchanged, untrimmed.
 */
internal fun EitaaChangeHandler(eitaa: MutableState<String>): (String) -> Unit {
    val eitaa1 = eitaa
    return { v -> eitaa1.value = v }
}
