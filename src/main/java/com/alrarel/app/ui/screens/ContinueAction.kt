/*
 * Picks the next login step each time it is invoked, reading shared Compose state flags. A needed
 * name takes priority over a sent code, and with neither flag set it requests a code. Each branch
 * passes its state holders to top-level functions in this package.
 */
package com.alrarel.app.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.SoftwareKeyboardController
import com.alrarel.app.data.AlrarelApi
import com.alrarel.app.data.Session
import kotlinx.coroutines.CoroutineScope

internal class ContinueAction(
    private val scope: CoroutineScope,
    private val needNameState: MutableState<Boolean>,
    private val busyState: MutableState<Boolean>,
    private val nameState: MutableState<String>,
    private val statusState: MutableState<String>,
    private val session: Session,
    private val api: AlrarelApi,
    private val refCodeState: MutableState<String>,
    private val refAppliedState: MutableState<Boolean>,
    private val keyboard: SoftwareKeyboardController?,
    private val onLoggedIn: (Boolean) -> Unit,
    private val sentState: MutableState<Boolean>,
    private val codeState: MutableState<String>,
    private val phoneState: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // Checked before sentState, so when both flags are true the saveNewName branch runs and
        // verifyOtp is skipped.
        if (needNameState.value) {
            saveNewName(scope, busyState, nameState, statusState, session, api, refCodeState, refAppliedState, keyboard, onLoggedIn)
            return
        }
        // With needNameState false, a true sentState routes to verifyOtp, which also receives
        // needNameState to update.
        if (sentState.value) {
            verifyOtp(scope, busyState, needNameState, codeState, statusState, api, session, phoneState, keyboard, onLoggedIn)
            return
        }
        // Default branch when both flags are false, for example on the first tap.
        sendCode(scope, busyState, sentState, phoneState, statusState, api)
    }
}
