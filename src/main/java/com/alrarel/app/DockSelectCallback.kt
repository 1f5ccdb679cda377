/*
 * Turns a dock index into changes on shared Compose state passed in by the caller. Index 3 is
 * handed to requireTerms along with the terms and designer state it needs. Any other index maps to
 * a tab through dockToTab and clears every open overlay, so the new tab shows on its own.
 */
package com.alrarel.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import com.alrarel.app.data.Card
import com.alrarel.app.data.Conversation
import com.alrarel.app.ui.screens.AccountRoute

import kotlinx.coroutines.CoroutineScope

/** انتخاب از داک: گزینهٔ ۳ طراح کارت است و پیش از آن پذیرش شرایط لازم است؛
 *  بقیهٔ گزینه‌ها برگه را عوض می‌کنند و همهٔ نماهای باز را می‌بندند. */
internal class DockSelectCallback(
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
    private val openChat: MutableState<Conversation?>,
    private val openInbox: MutableState<Boolean>,
    private val openCard: MutableState<Card?>,
    private val openCardId: MutableState<Long?>,
    private val openProfileId: MutableState<Long?>,
    private val profileOverCard: MutableState<Boolean>,
) : (Int) -> Unit {
    override fun invoke(dock: Int) {
        // Only index 3 goes through requireTerms. The tab is not changed here, and the overlay
        // fields below stay as they are on this path.
        if (dock == 3) {
            // Passes the action tag "designer" and a user-facing message together with the terms
            // and designer state, so requireTerms decides what opens.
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
                action = "designer",
                message = "برای طراحی کارت باید شرایط و مقررات را بخوانید و با آن موافقت کنید.",
            )
        } else {
            // Dock indices go through dockToTab rather than being used directly as tab indices.
            tab.intValue = dockToTab(dock)
            openChat.value = null
            openInbox.value = false
            openCard.value = null
            openCardId.value = null
            openProfileId.value = null
            openDesigner.value = false
            // 0L is written as the cleared designer card id, alongside closing the designer above.
            designerCardId.longValue = 0L
            accountRoute.value = null
            // profileOverCard is reset together with openProfileId and openCard, so no stale
            // stacking flag carries into the new tab.
            profileOverCard.value = false
        }
    }
}
