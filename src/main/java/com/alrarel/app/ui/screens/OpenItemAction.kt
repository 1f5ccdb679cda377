package com.alrarel.app.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.alrarel.app.data.AlrarelApi
import com.alrarel.app.data.InboxItem

import kotlinx.coroutines.CoroutineScope

/** Opens a notification when its card is tapped. */
internal class OpenItemAction(
    private val item: InboxItem,
    private val scope: CoroutineScope,
    private val onOpenCard: (Long) -> Unit, private val onOpenProfile: (Long) -> Unit,
    private val onOpenConversation: (Long) -> Unit, private val onOpenTerms: () -> Unit,
    private val onOpenTicket: (Long) -> Unit, private val onOpenWallet: () -> Unit,
    private val onOpenVerification: () -> Unit, private val onOpenSupport: () -> Unit,
    private val api: AlrarelApi,
    private val onUnread: (Int) -> Unit,
    private val unread: MutableIntState,
    private val items: MutableState<List<InboxItem>>,
    private val openNotice: MutableState<InboxItem?>,
) : () -> Unit {
    /**
     * Implements () -> Unit so each card can take its own instance directly as its click handler.
     */
    override fun invoke() {
            // Arguments are passed by name, so their order need not match openItem's parameters.
            // The card's item goes in as item, and every callback and state holder is passed
            // unchanged.
            openItem(
                scope,

                onOpenCard = onOpenCard,

                onOpenProfile = onOpenProfile,

                onOpenConversation = onOpenConversation,

                onOpenTerms = onOpenTerms,

                onOpenTicket = onOpenTicket,

                onOpenWallet = onOpenWallet,

                onOpenVerification = onOpenVerification,

                onOpenSupport = onOpenSupport,

                api = api,

                onUnread = onUnread,

                unread = unread,

                items = items,

                openNotice = openNotice,

                item = item,
            )
        }
}
