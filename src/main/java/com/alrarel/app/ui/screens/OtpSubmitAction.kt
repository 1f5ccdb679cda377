/*
 * Turns a keyboard action callback into a call to verifyOtp, so a text field's IME action can
 * submit the entered code.
 */
package com.alrarel.app.ui.screens

import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.SoftwareKeyboardController

import com.alrarel.app.data.AlrarelApi
import com.alrarel.app.data.Session

import kotlinx.coroutines.CoroutineScope

// Keyboard action that verifies the entered code.
internal class OtpSubmitAction(
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val needName: MutableState<Boolean>,
    private val code: MutableState<String>,
    private val status: MutableState<String>,
    private val api: AlrarelApi,
    private val session: Session,
    private val phone: MutableState<String>,
    private val keyboard: SoftwareKeyboardController?,
    private val onLoggedIn: (Boolean) -> Unit,
) : (KeyboardActionScope) -> Unit {
    /**
     * The KeyboardActionScope argument is ignored. The call depends only on the state and services
     * captured at construction.
     */
    override fun invoke(action: KeyboardActionScope) {
        // Arguments follow verifyOtp's parameter order. The MutableState holders are passed, not
        // their values, so any write made through them is seen by everything reading the same
        // state.
        verifyOtp(
            scope,
            busy,
            needName,
            code,
            status,
            api,
            session,
            phone,
            keyboard,
            onLoggedIn
        )
    }
}
