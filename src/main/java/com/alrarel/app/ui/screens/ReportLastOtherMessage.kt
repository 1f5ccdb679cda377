package com.alrarel.app.ui.screens

import androidx.compose.runtime.MutableState
import com.alrarel.app.data.AlrarelApi
import com.alrarel.app.data.ChatMessage
import com.alrarel.app.data.Session

suspend fun reportLastOtherMessage(
    messages: MutableState<List<ChatMessage>>,
    session: Session,
    api: AlrarelApi,
    notice: MutableState<String?>,
) {
    // Prefer the latest message from the other party, otherwise fall back to the latest message at all
    val last = messages.value.lastOrNull { it.senderId != session.userId } ?: messages.value.lastOrNull()
    // An empty list sets a notice and returns without calling the API.
    if (last == null) {
        notice.value = "پیامی برای گزارش نیست"
        return
    }
    // A report that throws or is refused says so instead of confirming.
    val ok = runCatching { api.reportMessage(last.id).success }.getOrDefault(false)
    notice.value = if (ok) "گزارش ثبت شد" else "ثبت گزارش ناموفق بود"
}
