/*
 * Clears the typing flag after five seconds unless cancelled first.
 */
package com.alrarel.app.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun resetTypingAfterDelay(typing: MutableState<Boolean>) {
    delay(5_000)
    typing.value = false
}
