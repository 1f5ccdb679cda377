/*
 * Shares a chat message while showing a progress notice in shared state.
 */
package com.alrarel.app.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.alrarel.app.data.ChatMessage
import com.alrarel.app.ui.shareChatMessage

internal suspend fun shareChatMessageTask(notice: MutableState<String?>, context: Context, current: ChatMessage) {
    notice.value = "در حال آماده\u200cسازی اشتراک..."
    // Failures are swallowed, so the notice is cleared either way.
    runCatching { shareChatMessage(context, current) }
    notice.value = null
}
