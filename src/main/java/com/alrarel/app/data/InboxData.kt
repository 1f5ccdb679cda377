/*
 * Inbox items paired with an unread count, defaulting to an empty list and zero.
 */
package com.alrarel.app.data

data class InboxData(val items: List<InboxItem> = emptyList(), val unread: Int = 0)
