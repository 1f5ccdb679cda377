package com.alrarel.app.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState

import com.alrarel.app.data.AlrarelApi
import com.alrarel.app.data.ChatMessage
import com.alrarel.app.data.Conversation

import java.util.concurrent.atomic.AtomicLong

import kotlinx.coroutines.flow.FlowCollector

/** با رسیدن هر پیام، فهرست گفتگوها را تازه می‌کند. */
internal class ChatListRefreshCollector(
    private val lastPush: AtomicLong,
    private val context: Context,
    private val itemsState: MutableState<List<Conversation>>,
    private val api: AlrarelApi
) : FlowCollector<ChatMessage> {
    override suspend fun emit(value: ChatMessage) {
        // debounce سخت سمت UI: رخدادهای پشت‌سرهم را رد می‌کند.
        val now = System.currentTimeMillis()
        // Events within 1500 ms of the last accepted one are dropped, not delayed: pushes at 1000
        // and 2000 ms refresh once.
        if (now - lastPush.get() < 1500) return
        lastPush.set(now)
        refreshChatList(context, itemsState, api)
    }
}
