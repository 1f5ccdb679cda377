/*
 * Sends the share the activity currently holds to a list of chosen conversations. Preconditions
 * are checked and the sending flag is set synchronously. dispatchShare is then launched in the
 * given scope with the navigation state, so the sending itself runs in the coroutine.
 */
package com.alrarel.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.alrarel.app.data.Card
import com.alrarel.app.data.Conversation
import com.alrarel.app.ui.IncomingShare
import com.alrarel.app.ui.screens.AccountRoute

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** ارسال اشتراک برای چند مخاطب */
internal class ShareToConversations(
    private val activity: MainActivity,
    private val scope: CoroutineScope,
    private val shareSending: MutableState<Boolean>,
    private val shareError: MutableState<String?>,
    private val app: AlrarelApp,
    private val openInbox: MutableState<Boolean>,
    private val openDesigner: MutableState<Boolean>,
    private val openCard: MutableState<Card?>,
    private val openCardId: MutableState<Long?>,
    private val openProfileId: MutableState<Long?>,
    private val profileOverCard: MutableState<Boolean>,
    private val accountRoute: MutableState<AccountRoute?>,
    private val tab: MutableIntState,
    private val openChat: MutableState<Conversation?>,
) : (List<Conversation>) -> Unit {
    override fun invoke(convs: List<Conversation>) {
        // With no pending incoming share there is nothing to send, so the call returns without
        // touching any state.
        val share: IncomingShare = activity.incomingShare ?: return
        // Does nothing if a send is already in progress, no conversation was chosen, or the share
        // is empty; this stops a second tap from launching a duplicate send.
        if (!shareSending.value && convs.isNotEmpty() && !share.isEmpty) {
            // Set before launching, so a repeated call sees it at once.
            shareSending.value = true
            // Any error from an earlier attempt is cleared before the new one starts.
            shareError.value = null
            scope.launch {
                dispatchShare(
                    activity = activity,
                    convs = convs,
                    app = app,
                    share = share,
                    shareSending = shareSending,
                    openInbox = openInbox,
                    openDesigner = openDesigner,
                    openCard = openCard,
                    openCardId = openCardId,
                    openProfileId = openProfileId,
                    profileOverCard = profileOverCard,
                    accountRoute = accountRoute,
                    tab = tab,
                    openChat = openChat,
                    shareError = shareError,
                )
            }
        }
    }
}
