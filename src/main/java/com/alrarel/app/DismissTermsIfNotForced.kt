/*
 * Callback for closing the terms sheet without agreeing; while the sheet is forced it does
 * nothing.
 */
package com.alrarel.app

import androidx.compose.runtime.MutableState

internal class DismissTermsIfNotForced(
    private val forceTerms: MutableState<Boolean>,
    private val showTerms: MutableState<Boolean>,
    private val pendingTermsAction: MutableState<String?>,
    private val termsMessage: MutableState<String?>,
) : Function0<Unit> {
    override fun invoke() {
        /* The terms sheet can only be dismissed when it isn't forced. */
        if (!forceTerms.value) {
            showTerms.value = false
            // With the pending action dropped, a later accept resumes nothing.
            pendingTermsAction.value = null
            termsMessage.value = null
        }
    }
}
