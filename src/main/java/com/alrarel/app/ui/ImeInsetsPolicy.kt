package com.alrarel.app.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Shared IME/keyboard policy for the Compose screens.
 */
object ImeInsetsPolicy {
    /** Observable flag telling whether the keyboard currently overlays the content. */
    var overlayKeyboard by mutableStateOf(false)
}
