/*
 * Sends the form fields and the uploaded document URLs as one map, then on success reloads the
 * stored verification status. As a Function0, an instance can be passed directly as a click
 * handler. Each invoke launches its own coroutine in scope, and all results flow back through the
 * shared MutableState holders.
 */
package com.alrarel.app.ui.screens

import androidx.compose.runtime.MutableState
import com.alrarel.app.data.AlrarelApi
import com.alrarel.app.data.VerificationData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * ارسال درخواست احراز هویت و سپس بارگذاری دوبارهٔ وضعیت آن.
 */
internal class VerificationSubmitAction(
    private val scope: CoroutineScope,
    private val submitting: MutableState<Boolean>,
    private val msg: MutableState<String?>,
    private val fullName: MutableState<String>,
    private val nationalId: MutableState<String>,
    private val bizName: MutableState<String>,
    private val bizAddress: MutableState<String>,
    private val docs: MutableState<List<String>>,
    private val api: AlrarelApi,
    private val data: MutableState<VerificationData?>,
) : Function0<Unit> {
    override fun invoke() {
        scope.launch {
            // Clearing msg here means no earlier message stays visible while the request runs.
            submitting.value = true
            msg.value = null
            val r = runCatching {
                api.submitVerification(
                    mapOf(
                        "full_name" to fullName.value,
                        "national_id" to nationalId.value,
                        "business_name" to bizName.value,
                        "business_address" to bizAddress.value,
                        "documents" to docs.value,
                    )
                )
            }.getOrNull()
            // The flag is reset before the result is checked, so it clears on failure as well as
            // on success.
            submitting.value = false
            // A null r from a thrown call takes the same error path as a false or null success
            // flag.
            if (r?.success != true) {
                msg.value = "خطا در ثبت (نام و حداقل یک سند لازم است)"
            } else {
                msg.value = r.data?.message ?: "ثبت شد"
                // If the refresh fails, null is stored in data and replaces the earlier status.
                data.value = runCatching { api.verification().data }.getOrNull()
            }
        }
    }

}
