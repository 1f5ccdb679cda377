/*
 * Broadcast receiver for the SMS Retriever consent flow. On an SMS-retrieved broadcast it reads
 * the status, and on success it launches the consent Intent through the given activity result
 * launcher. A wrong action or a missing extras bundle, status or consent Intent makes it return
 * silently.
 */
package com.alrarel.app.ui.screens

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status

internal class SmsConsentReceiver(
    private val smsConsent: androidx.activity.compose.ManagedActivityResultLauncher<Intent, androidx.activity.result.ActivityResult>,
) : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent?.action != SmsRetriever.SMS_RETRIEVED_ACTION) return
        val extras = intent?.extras ?: return
        // API 33 and up uses the typed getParcelable overload, and older versions use the
        // deprecated untyped one.
        val status = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            extras.getParcelable(SmsRetriever.EXTRA_STATUS, Status::class.java)
        } else {
            @Suppress("DEPRECATION")
            extras.getParcelable<Status>(SmsRetriever.EXTRA_STATUS)
        } ?: return
        // Only SUCCESS is acted on, so other status codes such as a timeout are ignored.
        when (status.statusCode) {
            CommonStatusCodes.SUCCESS -> {
                val consent = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                    extras.getParcelable(SmsRetriever.EXTRA_CONSENT_INTENT, Intent::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    extras.getParcelable<Intent>(SmsRetriever.EXTRA_CONSENT_INTENT)
                } ?: return
                // runCatching discards any exception from launch.
                runCatching { smsConsent.launch(consent) }
            }
        }
    }
}
