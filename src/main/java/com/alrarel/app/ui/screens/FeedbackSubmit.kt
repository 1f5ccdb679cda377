/*
 * Sends the feedback form's type, subject, message and optional rating through AlrarelApi and
 * reports the outcome in msg. sending brackets the request, and msg is cleared first so an earlier
 * result does not show while it runs.
 */
package com.alrarel.app.ui.screens

import androidx.compose.runtime.MutableState
import com.alrarel.app.data.AlrarelApi

internal class FeedbackSubmit(
    private val sending: MutableState<Boolean>,
    private val msg: MutableState<String?>,
    private val type: MutableState<String>,
    private val subject: MutableState<String>,
    private val message: MutableState<String>,
    private val rating: MutableState<Int>,
    private val api: AlrarelApi,
) {
    suspend fun submit() {
        sending.value = true
        msg.value = null
        val payload = mutableMapOf<String, Any>(
            "feedback_type" to type.value,
            "subject" to subject.value,
            "message" to message.value,
        )
        // A rating of 0 means none was picked, so the key is left out; rating 4 adds rating=4.
        if (rating.value > 0) payload["rating"] = rating.value
        // A thrown exception becomes null and is handled like an unsuccessful response.
        val response = runCatching { api.submitFeedback(payload) }.getOrNull()
        sending.value = false
        if (response?.success == true) {
            // Fields are reset only on success, so a failed send keeps the user's input.
            subject.value = ""
            message.value = ""
            rating.value = 0
            msg.value = response.data?.message ?: "ثبت شد"
        } else {
            msg.value = "خطا در ارسال بازخورد"
        }
    }
}
