package com.alrarel.app.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.SoftwareKeyboardController
import com.alrarel.app.data.AlrarelApi
import com.alrarel.app.data.Session
import com.alrarel.app.data.apiMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Primary button action. It moves through the steps: save the name, verify the OTP, or send the
 * code.
 */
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
        // Checked before sentState, so a pending name step takes priority over OTP verification.
        if (needNameState.value) {
            saveNewName(scope, busyState, nameState, statusState, session, api, refCodeState, refAppliedState, keyboard, onLoggedIn)
            return
        }
        if (sentState.value) {
            verifyOtp(scope, busyState, needNameState, codeState, statusState, api, session, phoneState, keyboard, onLoggedIn)
            return
        }
        scope.launch {
            busyState.value = true
            try {
                val response = api.sendOtp(mapOf("phone" to phoneState.value))
                statusState.value = response.data?.message ?: if (response.success) "کد ارسال شد" else "ارسال ناموفق"
                // A successful send makes the next press verify the code.
                sentState.value = response.success
            } catch (e: Exception) {
                statusState.value = e.apiMessage("اتصال اینترنت برقرار نیست. اینترنت گوشی را روشن کنید و دوباره تلاش کنید.")
            } finally {
                // Runs in finally, so busy is cleared after errors as well.
                busyState.value = false
            }
        }
    }
}
