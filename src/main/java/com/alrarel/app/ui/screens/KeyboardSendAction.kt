package com.alrarel.app.ui.screens

import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.runtime.MutableState
import com.alrarel.app.data.AlrarelApi
import com.alrarel.app.data.apiMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class KeyboardSendAction(
    private val scope: CoroutineScope,
    private val sentState: MutableState<Boolean>,
    private val busyState: MutableState<Boolean>,
    private val api: AlrarelApi,
    private val phoneState: MutableState<String>,
    private val statusState: MutableState<String>,
) : (KeyboardActionScope) -> Unit {
    override fun invoke(action: KeyboardActionScope) {
        // Runs only before a code has been sent and while no request is running.
        if (!sentState.value && !busyState.value) {
            scope.launch {
                busyState.value = true
                try {
                    val response = api.sendOtp(mapOf("phone" to phoneState.value))
                    // The server message is used when present. Otherwise a fallback is chosen by
                    // the success flag.
                    statusState.value = response.data?.message ?: if (response.success) "کد ارسال شد" else "ارسال ناموفق"
                    // Stays false on failure, so the user can retry.
                    sentState.value = response.success
                } catch (e: Exception) {
                    statusState.value = e.apiMessage("اتصال اینترنت برقرار نیست. اینترنت گوشی را روشن کنید و دوباره تلاش کنید.")
                } finally {
                    // Runs in finally, so busy is cleared after errors and cancellation too.
                    busyState.value = false
                }
            }
        }
    }
}
