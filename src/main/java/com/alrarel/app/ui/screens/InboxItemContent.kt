package com.alrarel.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.alrarel.app.data.AlrarelApi
import com.alrarel.app.data.InboxItem

import kotlinx.coroutines.CoroutineScope

/**
 * Item content for a lazy list: renders the row at the given index, which must be below
 * items.size.
 */
internal class InboxItemContent(
  private val items: List<InboxItem>,
  private val scope: CoroutineScope,
  private val onOpenCard: (Any?) -> Unit,
  private val onOpenProfile: (Any?) -> Unit,
  private val onOpenConversation: (Any?) -> Unit,
  private val onOpenTerms: () -> Unit,
  private val onOpenTicket: (Any?) -> Unit,
  private val onOpenWallet: () -> Unit,
  private val onOpenVerification: () -> Unit,
  private val onOpenSupport: () -> Unit,
  private val api: AlrarelApi,
  private val onUnread: (Any?) -> Unit,
  private val unreadState: MutableIntState,
  private val itemsState: MutableState<*>,
  private val openNoticeState: MutableState<*>,
) : @Composable LazyItemScope.(Int) -> Unit {
  @Composable
  override fun invoke(itemScope: LazyItemScope, index: Int) {
    val item = items.get(index)
    // The shared unread count, item list and open-notice states are passed through unchanged, so
    // the row action works on the same state as the screen.
    InboxRow(item, InboxRowAction(item, scope, onOpenCard, onOpenProfile, onOpenConversation, onOpenTerms, onOpenTicket, onOpenWallet, onOpenVerification, onOpenSupport, api, onUnread, unreadState, itemsState, openNoticeState))
  }
}
