/*
 * Saves the edited display name and email when invoked as a click callback, launching the request
 * on the given scope. saving is true while the request runs. On success the session takes the new
 * display name and msg shows the server's message or a fixed fallback.
 */
package com.alrarel.app.ui.screens

import androidx.compose.runtime.MutableState
import com.alrarel.app.data.AlrarelApi
import com.alrarel.app.data.Session
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class AccountSaveClick(
    private val scope: CoroutineScope,
    private val session: Session,
    private val saving: MutableState<Boolean>,
    private val msg: MutableState<String?>,
    private val api: AlrarelApi,
    private val displayName: MutableState<String>,
    private val email: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        scope.launch { saveAccount() }
    }

    private suspend fun saveAccount() {
        saving.value = true
        msg.value = null
        val body = mapOf("display_name" to displayName.value, "email" to email.value)
        // Any exception becomes null, so thrown errors take the same failure branch as a false
        // success flag.
        val response = runCatching { api.updateAccount(body) }.getOrNull()
        saving.value = false
        if (response == null || !response.success) {
            msg.value = "خطا در ذخیره حساب"
            return
        }
        session.displayName = displayName.value
        msg.value = response.data?.message ?: "ذخیره شد"
    }
}
