/*
 * Turns a stream of Boolean signals into calls to loadOlder, handing it the screen's loading,
 * paging, message and notice states to update; false values are ignored.
 */
package com.alrarel.app.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.alrarel.app.data.AlrarelApi
import com.alrarel.app.data.ChatMessage
import com.alrarel.app.data.Conversation
import kotlinx.coroutines.flow.FlowCollector

internal class ChatRoomLoadMoreCollector(
    private val context: Context,
    private val loadingMoreState: MutableState<Boolean>,
    private val canLoadMoreState: MutableState<Boolean>,
    private val messagesState: MutableState<List<ChatMessage>>,
    private val api: AlrarelApi,
    private val conversation: Conversation,
    private val noticeState: MutableState<String?>,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (value) {
            // emit suspends until loadOlder returns, so a later true value is not handled while a
            // load is still running.
            loadOlder(context, loadingMoreState, canLoadMoreState, messagesState, api, conversation, noticeState)
        }
    }
}
