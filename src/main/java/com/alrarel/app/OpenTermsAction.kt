/*
 * Shows the terms screen by handing all of its shared terms state to openTermsFor, along with null
 * and a fixed Persian prompt.
 */
package com.alrarel.app

import androidx.compose.runtime.MutableState

internal class OpenTermsAction(
    private val app: AlrarelApp,
    private val pendingTermsAction: MutableState<String?>,
    private val termsMessage: MutableState<String?>,
    private val forceTerms: MutableState<Boolean>,
    private val showTerms: MutableState<Boolean>,
    private val needsTerms: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // The arguments are passed by position, and several share the type MutableState<Boolean>
        // or MutableState<String?>, so a wrong order still compiles; it must match openTermsFor.
        openTermsFor(
            app,
            pendingTermsAction,
            termsMessage,
            forceTerms,
            showTerms,
            needsTerms,
            null,
            "شرایط و مقررات را بخوانید و در صورت موافقت تیک بزنید.",
        )
    }
}
