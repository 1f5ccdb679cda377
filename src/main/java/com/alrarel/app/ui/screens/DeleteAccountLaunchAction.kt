/*
 * Sends the delete-account request in a coroutine and reports progress and failure through Compose
 * state shared with the dialog. The busy flag is raised before the call and lowered in a finally
 * block, so it clears after success, rejection or any exception.
 */
package com.alrarel.app.ui.screens

import androidx.compose.runtime.MutableState
import com.alrarel.app.data.AlrarelApi
import com.alrarel.app.data.apiMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Fires the delete-account request and, on success, closes the dialog and calls
 * the onDeleted callback.
 */
internal class DeleteAccountLaunchAction(
    private val scope: CoroutineScope,
    private val api: AlrarelApi,
    private val onDeleted: () -> Unit,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val confirm: MutableState<String>,
    private val open: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            busy.value = true
            // Clears the previous error so a retry starts blank.
            error.value = null
            try {
                try {
                    // Trimmed, so spaces typed around the confirmation text are not sent.
                    val response = api.deleteAccount(mapOf("confirm" to confirm.value.trim()))
                    if (response.success) {
                        open.value = false
                        onDeleted()
                    } else {
                        // Uses a fixed message when the response carries no message of its own.
                        error.value = response.data?.message ?: "خطا در حذف حساب کاربری"
                    }
                } catch (e: Exception) {
                    error.value = e.apiMessage("خطا در حذف حساب کاربری")
                }
            } finally {
                busy.value = false
            }
        }
    }
}
