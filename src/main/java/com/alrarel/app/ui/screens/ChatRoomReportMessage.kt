package com.alrarel.app.ui.screens

import androidx.compose.runtime.MutableState
import com.alrarel.app.data.AlrarelApi
import com.alrarel.app.data.ChatMessage

suspend fun reportChatMessage(
    api: AlrarelApi,
    message: ChatMessage,
    notice: MutableState<String?>,
) {
    // A report that throws or is refused says so instead of confirming.
    val ok = runCatching { api.reportMessage(message.id).success }.getOrDefault(false)
    notice.value = if (ok) "گزارش ثبت شد" else "ثبت گزارش ناموفق بود"
}
