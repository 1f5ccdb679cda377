/*
 * Finishes the terms gate once the user agrees. invoke marks terms as no longer needed in both the
 * app session and the Compose state, then closes and unforces the sheet. Any action stored in
 * pendingTermsAction is then replayed through runTermsAction.
 */
package com.alrarel.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.alrarel.app.ui.screens.AccountRoute

/**
 * On accept, clear the terms state and resume whatever action the terms gate
 * had interrupted.
 */
internal class AcceptTermsAction(
    private val app: AlrarelApp,
    private val needsTerms: MutableState<Boolean>,
    private val showTerms: MutableState<Boolean>,
    private val forceTerms: MutableState<Boolean>,
    private val pendingTermsAction: MutableState<String?>,
    private val termsMessage: MutableState<String?>,
    private val designerCardId: MutableLongState,
    private val openDesigner: MutableState<Boolean>,
    private val tab: MutableIntState,
    private val accountRoute: MutableState<AccountRoute?>,
) : Function0<Unit> {
    override fun invoke() {
        app.session.needsTerms = false
        needsTerms.value = false
        showTerms.value = false
        forceTerms.value = false
        // The pending action is read before it is nulled; swapping these two lines would always
        // pass null and lose the action to resume.
        val forAction = pendingTermsAction.value
        pendingTermsAction.value = null
        termsMessage.value = null
        // With nothing pending, accepting only closes the sheet and clears its message.
        if (forAction != null) runTermsAction(
            designerCardId,
            openDesigner,
            tab,
            accountRoute,
            forAction
        )
    }
}
