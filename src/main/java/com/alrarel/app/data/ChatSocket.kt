/*
 * Wraps a single Socket.IO connection for chat. connect() builds the socket once with token auth
 * and endless reconnection, and later calls reuse it. Each server event has its own listener list:
 * payloads become JSONObjects, new and notify messages also go to ChatEvents, and all listeners
 * then run on the main thread. join() remembers a conversation so it is joined again on each
 * connect. disconnect() unhooks and drops the socket, so the next connect() builds a new one.
 */
package com.alrarel.app.data

import android.os.Handler
import android.os.Looper
import io.socket.client.IO
import io.socket.client.Socket
import java.net.URI
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject

/**
 * Socket.IO conversation client. Parses payloads with org.json (Socket.IO sends
 * JS objects; snake_case keys map directly).
 */
class ChatSocket(private val session: Session) {

    /**
     * Null before the first connect() with a token and after disconnect(). While it is null, every
     * emit is silently skipped.
     */
    private var socket: Socket? = null
    /**
     * Used to hand incoming events to the main thread.
     */
    private val main = Handler(Looper.getMainLooper())

    /**
     * CopyOnWriteArrayList lets the main thread iterate while other threads add or remove
     * handlers.
     */
    private val notifyListeners = CopyOnWriteArrayList<(JSONObject) -> Unit>()
    private val newListeners = CopyOnWriteArrayList<(JSONObject) -> Unit>()
    private val editedListeners = CopyOnWriteArrayList<(JSONObject) -> Unit>()
    private val deletedListeners = CopyOnWriteArrayList<(JSONObject) -> Unit>()
    private val readListeners = CopyOnWriteArrayList<(JSONObject) -> Unit>()
    private val typingListeners = CopyOnWriteArrayList<(JSONObject) -> Unit>()
    private val presenceListeners = CopyOnWriteArrayList<(JSONObject) -> Unit>()

    /**
     * Duplicates are ignored by equality. Removal needs the same lambda instance that was added,
     * so callers must keep a reference to it.
     */
    fun addNotifyListener(h: (JSONObject) -> Unit) { if (!notifyListeners.contains(h)) notifyListeners.add(h) }
    fun removeNotifyListener(h: (JSONObject) -> Unit) { notifyListeners.remove(h) }
    fun addNewMessageListener(h: (JSONObject) -> Unit) { if (!newListeners.contains(h)) newListeners.add(h) }
    fun removeNewMessageListener(h: (JSONObject) -> Unit) { newListeners.remove(h) }
    fun addEditedListener(h: (JSONObject) -> Unit) { if (!editedListeners.contains(h)) editedListeners.add(h) }
    fun removeEditedListener(h: (JSONObject) -> Unit) { editedListeners.remove(h) }
    fun addDeletedListener(h: (JSONObject) -> Unit) { if (!deletedListeners.contains(h)) deletedListeners.add(h) }
    fun removeDeletedListener(h: (JSONObject) -> Unit) { deletedListeners.remove(h) }
    fun addReadListener(h: (JSONObject) -> Unit) { if (!readListeners.contains(h)) readListeners.add(h) }
    fun removeReadListener(h: (JSONObject) -> Unit) { readListeners.remove(h) }
    fun addTypingListener(h: (JSONObject) -> Unit) { if (!typingListeners.contains(h)) typingListeners.add(h) }
    fun removeTypingListener(h: (JSONObject) -> Unit) { typingListeners.remove(h) }
    fun addPresenceListener(h: (JSONObject) -> Unit) { if (!presenceListeners.contains(h)) presenceListeners.add(h) }
    fun removePresenceListener(h: (JSONObject) -> Unit) { presenceListeners.remove(h) }

    fun connect() {
        // Without a token nothing is created, and later emits stay no-ops.
        val token = session.token ?: return
        // Reuses the existing socket: it reconnects if needed, re-sends join for the remembered
        // conversation, and returns before any options are built.
        socket?.let { if (!it.connected()) it.connect(); if (joinedConversationId > 0) emitJoin(joinedConversationId); return }

        val opts = IO.Options().apply {
            // The token goes both in the handshake auth and in the query string.
            auth = mapOf("token" to token)
            query = "token=$token"
            path = "/socket.io"
            transports = arrayOf("polling", "websocket")
            upgrade = true
            rememberUpgrade = true
            forceNew = true
            reconnection = true
            // Retries forever, with delays growing from 800 ms up to 8 s.
            reconnectionAttempts = Int.MAX_VALUE
            reconnectionDelay = 800
            reconnectionDelayMax = 8_000
            timeout = 20_000
        }
        val s = IO.socket(URI.create(backendUrl("https://chat.example/").trimEnd('/')), opts)

        // Fires on the first connect and on every automatic reconnect, so the remembered
        // conversation is joined again each time.
        s.on(Socket.EVENT_CONNECT) { if (joinedConversationId > 0) emitJoin(joinedConversationId) }
        onJson(s, "message:new", newListeners, publishChatEvent = true)
        onJson(s, "message:notify", notifyListeners, publishChatEvent = true)
        onJson(s, "message:edited", editedListeners)
        onJson(s, "message:deleted", deletedListeners)
        onJson(s, "message:read", readListeners)
        onJson(s, "typing", typingListeners)
        onJson(s, "presence", presenceListeners)

        s.connect()
        socket = s
    }

    /**
     * Written by callers and read in socket callbacks, hence volatile. A value of 0 means no
     * conversation is joined.
     */
    @Volatile
    private var joinedConversationId: Long = 0

    fun join(conversationId: Long) {
        joinedConversationId = conversationId
        emitJoin(conversationId)
    }

    fun leave() {
        // Nothing is emitted here, so the server gets no leave event.
        joinedConversationId = 0
        // The socket itself stays connected.
    }

    fun isConnected(): Boolean = socket?.connected() == true

    fun send(conversationId: Long, text: String, type: String = "text", attachmentUrl: String = "", replyToMessageId: Long? = null, mediaDuration: Int? = null) {
        // Only send() tries to connect first. edit, delete, typing and read just skip when there
        // is no socket.
        if (socket?.connected() != true) connect()
        val payload = JSONObject()
            .put("conversation_id", conversationId)
            .put("message", text)
            .put("message_type", type)
            .put("attachment_url", attachmentUrl)
        // Optional keys are added only when positive. For example, a mediaDuration of 0 or null
        // leaves media_duration out.
        if (mediaDuration != null && mediaDuration > 0) payload.put("media_duration", mediaDuration)
        if (replyToMessageId != null && replyToMessageId > 0) payload.put("reply_to_message_id", replyToMessageId)
        socket?.emit("message:send", payload)
    }

    fun edit(messageId: Long, text: String) {
        socket?.emit("message:edit", JSONObject().put("id", messageId).put("message", text))
    }

    fun delete(messageId: Long) {
        socket?.emit("message:delete", JSONObject().put("id", messageId))
    }

    fun typing(conversationId: Long, typing: Boolean) {
        socket?.emit("typing", JSONObject().put("conversation_id", conversationId).put("typing", typing))
    }

    fun read(conversationId: Long) {
        socket?.emit("message:read", JSONObject().put("conversation_id", conversationId))
    }

    fun disconnect() {
        joinedConversationId = 0
        // off() strips every handler before disconnecting, so no listener fires during teardown. A
        // later connect() registers them again on a fresh socket.
        socket?.off()
        socket?.disconnect()
        socket = null
    }

    private fun emitJoin(conversationId: Long) {
        socket?.emit("join", JSONObject().put("conversation_id", conversationId))
    }

    private fun onJson(
        s: Socket,
        event: String,
        listeners: CopyOnWriteArrayList<(JSONObject) -> Unit>,
        publishChatEvent: Boolean = false
    ) {
        // Runs on the Socket.IO thread. Payloads that don't convert to JSON are dropped before any
        // listener or ChatEvents sees them.
        s.on(event) { args ->
            val json = args.toJson() ?: return@on
            if (publishChatEvent) ChatEvents.publish(json)
            main.post {
                // Each listener is wrapped in runCatching, so a throwing handler doesn't stop the
                // rest, but its exception is swallowed.
                listeners.forEach { runCatching { it(json) } }
            }
        }
    }
}
