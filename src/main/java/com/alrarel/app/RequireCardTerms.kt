/*
 * Gates card editing behind the terms agreement. invoke takes a card id and passes it to
 * requireTerms, together with the coroutine scope, the app, every terms and navigation state
 * holder, a resume action and a fixed message shown to the user. pendingTermsAction, termsMessage,
 * showTerms and forceTerms are the same holders that AcceptTermsAction and DismissTermsIfNotForced
 * clear. The designer, tab and route holders are the ones runTermsAction receives when an accepted
 * action is resumed.
 */
package com.alrarel.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.alrarel.app.ui.screens.AccountRoute
import kotlinx.coroutines.CoroutineScope

internal class RequireCardTerms(
    private val scope: CoroutineScope,
    private val app: AlrarelApp,
    private val needsTerms: MutableState<Boolean>,
    private val pendingTermsAction: MutableState<String?>,
    private val termsMessage: MutableState<String?>,
    private val forceTerms: MutableState<Boolean>,
    private val showTerms: MutableState<Boolean>,
    private val designerCardId: MutableLongState,
    private val openDesigner: MutableState<Boolean>,
    private val tab: MutableIntState,
    private val accountRoute: MutableState<AccountRoute?>,
) : Function1<Long, Unit> {
    /**
     * The arguments are named, so their order here is free. The id is embedded as it is, so card
     * 42 gives the action card:42.
     */
    override fun invoke(cardId: Long) {
        /* Editing a card requires accepted terms; "card:<id>" is the action
         to resume once the user agrees. */
        requireTerms(
            scope = scope,
            app = app,
            needsTerms = needsTerms,
            pendingTermsAction = pendingTermsAction,
            termsMessage = termsMessage,
            forceTerms = forceTerms,
            showTerms = showTerms,
            designerCardId = designerCardId,
            openDesigner = openDesigner,
            tab = tab,
            accountRoute = accountRoute,
            action = "card:$cardId",
            message = "\u0628\u0631\u0627\u06cc \u0648\u06cc\u0631\u0627\u06cc\u0634 \u06a9\u0627\u0631\u062a \u0628\u0627\u06cc\u062f \u0634\u0631\u0627\u06cc\u0637 \u0648 \u0645\u0642\u0631\u0631\u0627\u062a \u0631\u0627 \u0628\u062e\u0648\u0627\u0646\u06cc\u062f \u0648 \u0628\u0627 \u0622\u0646 \u0645\u0648\u0627\u0641\u0642\u062a \u06a9\u0646\u06cc\u062f."
        )
    }
}
