/*
 * Keyboard action callback that calls sendCode only when no code is marked sent and no request is
 * busy; it ignores the KeyboardActionScope argument.
 */
package com.alrarel.app.ui.screens

import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.runtime.MutableState
import com.alrarel.app.data.AlrarelApi
import kotlinx.coroutines.CoroutineScope

internal class KeyboardSendAction(
    private val scope: CoroutineScope,
    private val sentState: MutableState<Boolean>,
    private val busyState: MutableState<Boolean>,
    private val api: AlrarelApi,
    private val phoneState: MutableState<String>,
    private val statusState: MutableState<String>,
) : (KeyboardActionScope) -> Unit {
    override fun invoke(action: KeyboardActionScope) {
        // Both flags must be false, so a key press while either is true does nothing;
        // ContinueAction has no such busy check.
        if (!sentState.value && !busyState.value) {
            sendCode(scope, busyState, sentState, phoneState, statusState, api)
        }
    }
}
