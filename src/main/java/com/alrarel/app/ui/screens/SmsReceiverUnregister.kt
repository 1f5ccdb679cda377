/*
 * Disposable effect result that unregisters the SMS receiver from the context, discarding any
 * exception thrown, such as for a receiver that is not registered.
 */
package com.alrarel.app.ui.screens

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult

internal class SmsReceiverUnregister(
    private val context: Context,
    private val receiver: SmsConsentReceiver,
) : DisposableEffectResult {
    override fun dispose() {
        runCatching { context.unregisterReceiver(receiver) }
    }
}
