/*
 * After closing the inbox, shows the terms screen in non-forced mode with a fixed Persian notice
 * in place of the prompt.
 */
package com.alrarel.app

import androidx.compose.runtime.MutableState

// open terms updated
internal class TermsUpdatedAction(
    private val openInbox: MutableState<Boolean>,
    private val termsMessage: MutableState<String?>,
    private val forceTerms: MutableState<Boolean>,
    private val showTerms: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        openInbox.value = false
        termsMessage.value = "قوانین و مقررات سایت بروز شد"
        forceTerms.value = false
        // The message and forceTerms are written before showTerms turns the screen on.
        showTerms.value = true
    }
}
