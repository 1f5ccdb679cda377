/*
 * Wraps a call to loadOlder as a no-argument function, so a UI callback can start loading earlier
 * messages on the given coroutine scope.
 */
package com.alrarel.app.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.alrarel.app.data.AlrarelApi
import com.alrarel.app.data.ChatMessage
import com.alrarel.app.data.Conversation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class LoadOlderAction(
    private val scope: CoroutineScope,
    private val context: Context,
    private val loadingMore: MutableState<Boolean>,
    private val canLoadMore: MutableState<Boolean>,
    private val messages: MutableState<List<ChatMessage>>,
    private val api: AlrarelApi,
    private val conversation: Conversation,
    private val notice: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        // Each call launches a new coroutine and returns immediately; loadOlder receives the
        // captured state holders to update.
        scope.launch { loadOlder(context, loadingMore, canLoadMore, messages, api, conversation, notice) }
    }
}
