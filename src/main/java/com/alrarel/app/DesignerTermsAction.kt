/*
 * Opens the terms prompt before card design by passing the shared terms state, a pending action
 * key and a Persian message to openTermsFor.
 */
package com.alrarel.app

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

internal class DesignerTermsAction(
    private val designerCardId: MutableLongState,
    private val app: AlrarelApp,
    private val pendingTermsAction: MutableState<String?>,
    private val termsMessage: MutableState<String?>,
    private val forceTerms: MutableState<Boolean>,
    private val showTerms: MutableState<Boolean>,
    private val needsTerms: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        openTermsFor(
            app, pendingTermsAction, termsMessage, forceTerms, showTerms, needsTerms,
            if (designerCardId.longValue > 0) "card:${designerCardId.longValue}" else "designer",
            "برای طراحی کارت باید شرایط و مقررات را بخوانید و با آن موافقت کنید.",
        )
    }
}
