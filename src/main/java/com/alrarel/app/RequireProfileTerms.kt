/*
 * Gates profile editing behind the terms sheet by calling openTermsFor with the fixed action key
 * editProfile and a fixed message.
 */
package com.alrarel.app

import androidx.compose.runtime.MutableState

internal class RequireProfileTerms(
    private val app: AlrarelApp,
    private val pendingTermsAction: MutableState<String?>,
    private val termsMessage: MutableState<String?>,
    private val forceTerms: MutableState<Boolean>,
    private val showTerms: MutableState<Boolean>,
    private val needsTerms: MutableState<Boolean>,
) : Function0<Unit> {
    /**
     * Unlike RequireCardTerms, this passes no coroutine scope and no designer, tab or route state.
     * Its arguments are positional, so they must stay in openTermsFor's parameter order.
     */
    override fun invoke() {
        // Editing the profile goes through the terms sheet first.
        openTermsFor(
            app,
            pendingTermsAction,
            termsMessage,
            forceTerms,
            showTerms,
            needsTerms,
            "editProfile",
            "\u0628\u0631\u0627\u06cc \u0648\u06cc\u0631\u0627\u06cc\u0634 \u0635\u0641\u062d\u0647 \u0634\u062e\u0635\u06cc \u0628\u0627\u06cc\u062f \u0634\u0631\u0627\u06cc\u0637 \u0648 \u0645\u0642\u0631\u0631\u0627\u062a \u0631\u0627 \u0628\u062e\u0648\u0627\u0646\u06cc\u062f \u0648 \u0628\u0627 \u0622\u0646 \u0645\u0648\u0627\u0641\u0642\u062a \u06a9\u0646\u06cc\u062f."
        )
    }
}
