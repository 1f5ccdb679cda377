package com.alrarel.app.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.alrarel.app.data.AlrarelApi
import com.alrarel.app.data.InboxItem

/** Marks every notification read. A failed request is ignored and the local
 *  badge and list are updated anyway. */
internal class MarkAllReadAction(
    private val onUnread: (Int) -> Unit,
    private val api: AlrarelApi,
    private val unread: MutableIntState,
    private val items: MutableState<List<InboxItem>>,
) {
    suspend operator fun invoke() {
        // runCatching swallows any exception, so the badge and list below are cleared whether or
        // not the server was updated.
        runCatching { api.markAllNotificationsRead() }
        unread.intValue = 0
        onUnread(0)
        // Each item is copied with isRead set to true, keeping the list order and ids.
        items.value = items.value.map { it.copy(isRead = true) }
    }
}
