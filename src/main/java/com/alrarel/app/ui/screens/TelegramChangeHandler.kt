/*
 * Returns a callback that writes each new text into telegram state.
 */
package com.alrarel.app.ui.screens

import androidx.compose.runtime.MutableState

internal fun TelegramChangeHandler(telegram: MutableState<String>): (String) -> Unit {
    return { v -> telegram.value = v }
}
