/*
 * Wraps a list of chat users, which defaults to empty.
 */
package com.alrarel.app.data

data class ChatUsersData(
    val users: List<ChatUser> = emptyList(),
)
