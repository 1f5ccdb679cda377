/*
 * Draws one inbox entry. It takes the element at index from items and passes it to InboxRow, along
 * with an OpenItemAction built from that same item, every navigation callback, the api and the
 * three mutable states. The item comes from the items parameter, not from itemsState.
 */
package com.alrarel.app.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.alrarel.app.data.AlrarelApi
import com.alrarel.app.data.InboxItem

import kotlinx.coroutines.CoroutineScope

@Composable
internal fun InboxItemContent(
  items: List<InboxItem>,
  scope: CoroutineScope,
  onOpenCard: (Long) -> Unit,
  onOpenProfile: (Long) -> Unit,
  onOpenConversation: (Long) -> Unit,
  onOpenTerms: () -> Unit,
  onOpenTicket: (Long) -> Unit,
  onOpenWallet: () -> Unit,
  onOpenVerification: () -> Unit,
  onOpenSupport: () -> Unit,
  api: AlrarelApi,
  onUnread: (Int) -> Unit,
  unreadState: MutableIntState,
  itemsState: MutableState<List<InboxItem>>,
  openNoticeState: MutableState<InboxItem?>,
  index: Int,
) {
    // index must lie within items; an out-of-range value makes List.get throw.
    val item = items[index]
    InboxRow(item, OpenItemAction(item, scope, onOpenCard, onOpenProfile, onOpenConversation, onOpenTerms, onOpenTicket, onOpenWallet, onOpenVerification, onOpenSupport, api, onUnread, unreadState, itemsState, openNoticeState))
}
