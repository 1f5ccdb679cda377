package com.alrarel.app.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import com.alrarel.app.data.ChatSocket
import org.json.JSONObject

/**
 * DisposableEffect body that removes every chat-room socket
 * listener the screen previously registered.
 */
class ChatRoomSocketDisposable(
    private val socket: ChatSocket,
    private val onIncoming: (JSONObject) -> Unit,
    private val onEdited: (JSONObject) -> Unit,
    private val onDeleted: (JSONObject) -> Unit,
    private val onRead: (JSONObject) -> Unit,
    private val onTyping: (JSONObject) -> Unit,
    private val onPresence: (JSONObject) -> Unit,
) : DisposableEffectResult {
    /**
     * Each argument must be the same handler instance that was passed when registering.
     */
    override fun dispose() {
        socket.removeNewMessageListener(onIncoming)
        // onIncoming serves both new-message and notify events, so it is removed from both.
        // Otherwise it keeps firing after dispose.
        socket.removeNotifyListener(onIncoming)
        socket.removeEditedListener(onEdited)
        socket.removeDeletedListener(onDeleted)
        socket.removeReadListener(onRead)
        socket.removeTypingListener(onTyping)
        socket.removePresenceListener(onPresence)
        // The room is left too, so a reconnect no longer rejoins it.
        socket.leave()
    }
}
