package com.alrarel.app.data

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import org.json.JSONObject

/**
 * Shared stream of incoming chat messages. Every published message is first
 * handed to the optional persist hook, then emitted to [incoming].
 */
object ChatEvents {
    /**
     * New collectors get up to the 16 latest messages. With DROP_OLDEST, tryEmit never fails; slow
     * collectors lose the oldest items.
     */
    private val _incoming = MutableSharedFlow<ChatMessage>(replay = 16, extraBufferCapacity = 64, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    val incoming: SharedFlow<ChatMessage> = _incoming

    /** Persist hook, invoked synchronously for every published message. */
    var onPersist: ((ChatMessage) -> Unit)? = null

    /** Publishes a raw chat payload; messages without a positive id are ignored. */
    fun publish(payload: JSONObject?) {
        if (payload == null) return
        // The payload is unwrapped first, so wrapped and flat payloads map the same way.
        val flat = payload.unwrapChatPayload()
        val message = flat.toChatMessage()
        if (message.id <= 0L) return
        // Failures of the persist hook must not stop the emission.
        runCatching { onPersist?.invoke(message) }
        // Runs even if the persist hook threw.
        _incoming.tryEmit(message)
    }
}
