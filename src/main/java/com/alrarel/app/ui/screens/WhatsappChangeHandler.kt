/*
 * Returns a callback that writes each new text into whatsapp state.
 */
package com.alrarel.app.ui.screens

import androidx.compose.runtime.MutableState

internal fun WhatsappChangeHandler(whatsapp: MutableState<String>): (String) -> Unit {
    return { v -> whatsapp.value = v }
}
