/*
 * Copies each reported unread inbox count into shared Compose state, replacing the previous value
 * unchecked.
 */
package com.alrarel.app

import androidx.compose.runtime.MutableIntState

internal class InboxUnreadAction(
    private val inboxUnread: MutableIntState,
) : (Int) -> Unit {
    override fun invoke(count: Int) {
        inboxUnread.intValue = count
    }
}
