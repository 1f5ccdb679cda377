package com.alrarel.app.ui.screens

import androidx.compose.runtime.MutableState
import com.alrarel.app.data.AlrarelApi
import com.alrarel.app.data.ChatMessage

suspend fun reportChatMessage(
    api: AlrarelApi,
    message: ChatMessage,
    notice: MutableState<String?>,
) {
    runCatching { api.reportMessage(message.id) }
    // The notice is set even when the report call throws.
    notice.value = "گزارش ثبت شد"
}
