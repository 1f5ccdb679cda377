/*
 * Holds a page of conversations plus a separate total count.
 */
package com.alrarel.app.data

data class ConversationsData(
    val conversations: List<Conversation> = emptyList(),
    val total: Int = 0,
)
