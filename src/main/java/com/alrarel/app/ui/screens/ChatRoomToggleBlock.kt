/*
 * Toggles a block on the other user and stores the server's resulting state; failures change
 * nothing.
 */
package com.alrarel.app.ui.screens

import androidx.compose.runtime.MutableState
import com.alrarel.app.data.AlrarelApi

suspend fun toggleChatBlock(
    api: AlrarelApi,
    otherId: Long,
    blocked: MutableState<Boolean>,
) {
    val result = runCatching { api.toggleBlock(otherId) }.getOrNull()?.data ?: return
    blocked.value = result.blocked
}
