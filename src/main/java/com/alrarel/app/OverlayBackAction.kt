/*
 * Chooses among three back-press cases using overlayOpen and the current tab. overlayOpen is a
 * plain Boolean fixed when the object is built, so the action reflects the overlay state at that
 * moment, not the state at press time. With an overlay open, every overlay and navigation state is
 * handed to popOverlay; otherwise the code resets state here or backgrounds the task.
 */
package com.alrarel.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.alrarel.app.data.Card
import com.alrarel.app.data.Conversation
import com.alrarel.app.ui.screens.AccountRoute

/** System back: pops the topmost overlay, otherwise clears every open screen and returns
 * to the home tab, and on the home tab sends the task to the background. */
internal class OverlayBackAction(
    private val overlayOpen: Boolean,
    private val activity: MainActivity,
    private val outer: MainActivity,
    private val showTerms: MutableState<Boolean>,
    private val forceTerms: MutableState<Boolean>,
    private val pendingTermsAction: MutableState<String?>,
    private val termsMessage: MutableState<String?>,
    private val shareSending: MutableState<Boolean>,
    private val shareError: MutableState<String?>,
    private val openInbox: MutableState<Boolean>,
    private val openDesigner: MutableState<Boolean>,
    private val designerCardId: MutableLongState,
    private val openProfileId: MutableState<Long?>,
    private val openCardId: MutableState<Long?>,
    private val profileOverCard: MutableState<Boolean>,
    private val openCard: MutableState<Card?>,
    private val openChat: MutableState<Conversation?>,
    private val accountRoute: MutableState<AccountRoute?>,
    private val tab: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        // For example, on tab 3 with no overlay, one press resets the state and lands on tab 0,
        // and a second press calls moveTaskToBack.
        if (overlayOpen) {
            // The arguments go in by position, and many share a type, so their order must match
            // popOverlay's parameters.
            popOverlay(activity, outer,
                showTerms, forceTerms, pendingTermsAction, termsMessage,
                shareSending, shareError,
                openInbox, openDesigner, designerCardId,
                openProfileId, openCardId, profileOverCard,
                openCard, openChat, accountRoute)
        } else if (tab.intValue != 0) {
            // This resets chat, inbox, card, profile, designer and account route before switching
            // tabs; designerCardId and the terms and share state are left as they are.
            openChat.value = null
            openInbox.value = false
            openCard.value = null
            openCardId.value = null
            openProfileId.value = null
            openDesigner.value = false
            accountRoute.value = null
            profileOverCard.value = false
            tab.intValue = 0
        }
        else activity.moveTaskToBack(true)
    }
}
