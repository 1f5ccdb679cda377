// Stand-in for the app's backend, for local runs and tests: the Socket.IO side of the chat (rooms
// "conv:ID" for a joined conversation and "user:ID" for each signed-in user).
package com.alrarel.stub

import com.corundumstudio.socketio.SocketIOClient
import com.corundumstudio.socketio.SocketIOServer

object StubSocket {
    @Volatile private var server: SocketIOServer? = null

    fun attach(s: SocketIOServer) {
        server = s
        s.addConnectListener { client ->
            val user = synchronized(StubServer.store) { StubServer.store.byToken(token(client)) } ?: return@addConnectListener client.disconnect()
            client.set("uid", user.id)
            client.joinRoom("user:${user.id}")
            val first = synchronized(StubServer.store) { ++user.online == 1 }
            if (first) s.broadcastOperations.sendEvent("presence", client, mapOf("user_id" to user.id, "online" to true))
        }
        s.addDisconnectListener { client ->
            val uid = client.get<Long>("uid") ?: return@addDisconnectListener
            val last = synchronized(StubServer.store) { StubServer.store.users[uid]?.let { u -> u.online = maxOf(0, u.online - 1); u.online == 0 } }
            if (last == true) s.broadcastOperations.sendEvent("presence", mapOf("user_id" to uid, "online" to false, "last_seen" to fmt(now())))
        }
        on(s, "join") { client, me, b ->
            val conv = conv(b, me)
            client.allRooms.filter { it.startsWith("conv:") }.forEach { client.leaveRoom(it) }
            client.joinRoom("conv:${conv.id}")
        }
        on(s, "message:send") { client, me, b ->
            StubApi.sendMessage(StubServer.store, me, b.long("conversation_id") ?: 0, b, base(client))
        }
        on(s, "message:edit") { client, me, b -> StubApi.editMessage(StubServer.store, me, b.long("id") ?: 0, b.str("message"), base(client)) }
        on(s, "message:delete") { client, me, b -> StubApi.deleteMessage(StubServer.store, me, b.long("id") ?: 0, base(client)) }
        on(s, "message:read") { _, me, b ->
            val conv = conv(b, me)
            val at = now()
            StubApi.visibleMsgs(StubServer.store, conv, me.id).filter { it.senderId != me.id && it.readAt == null }
                .forEach { it.readAt = at; if (it.deliveredAt == null) it.deliveredAt = at }
            val payload = mapOf("conversation_id" to conv.id, "user_id" to me.id, "read_at" to fmt(at))
            toConversation(conv.id, "message:read", payload)
            toUserOutside(conv.other(me.id), conv.id, "message:read", payload)
        }
        on(s, "typing") { client, me, b ->
            val conv = conv(b, me)
            server?.getRoomOperations("conv:${conv.id}")?.sendEvent("typing", client,
                mapOf("conversation_id" to conv.id, "user_id" to me.id, "typing" to (b.bool("typing") ?: true)))
        }
    }

    /** message:new to the conversation's room and message:notify to the other member. */
    fun newMessage(s: Store, m: Msg, base: String) {
        val conv = s.convs[m.convId] ?: return
        val payload = LinkedHashMap(s.msgJson(m, 0, base)).apply { put("sender_name", s.users[m.senderId]?.name) }
        toConversation(conv.id, "message:new", payload)
        server?.getRoomOperations("user:${conv.other(m.senderId)}")?.sendEvent("message:notify", payload)
    }

    fun toUser(uid: Long, event: String, payload: Any) {
        server?.getRoomOperations("user:$uid")?.sendEvent(event, payload)
    }

    /** To the user's connections that have not joined the conversation (those got it through its room). */
    private fun toUserOutside(uid: Long, convId: Long, event: String, payload: Any) {
        server?.getRoomOperations("user:$uid")?.clients?.filter { "conv:$convId" !in it.allRooms }?.forEach { it.sendEvent(event, payload) }
    }

    fun toConversation(convId: Long, event: String, payload: Any) {
        server?.getRoomOperations("conv:$convId")?.sendEvent(event, payload)
    }

    private fun token(client: SocketIOClient): String? = client.handshakeData.getSingleUrlParam("token")
        ?: (client.handshakeData.authToken as? Map<*, *>)?.get("token")?.toString()

    private fun base(client: SocketIOClient) = "http://" + (client.handshakeData.httpHeaders.get("Host") ?: "localhost:${StubServer.port}")

    private fun conv(b: Body, me: User): Conv =
        StubServer.store.convs[b.long("conversation_id") ?: 0]?.takeIf { it.has(me.id) } ?: fail(404, "گفتگو پیدا نشد")

    /** A handler run under the store's lock for a signed-in client; a refused action goes back as a "message:error" event. */
    private fun on(s: SocketIOServer, event: String, handler: (SocketIOClient, User, Body) -> Unit) {
        s.addEventListener(event, Map::class.java) { client, data, _ ->
            val store = StubServer.store
            synchronized(store) {
                try {
                    val me = client.get<Long>("uid")?.let { store.users[it] }?.takeIf { !it.deleted } ?: fail(401, "ابتدا وارد حساب شوید")
                    @Suppress("UNCHECKED_CAST")
                    handler(client, me, Body(data as Map<String, Any?>))
                } catch (e: ApiError) {
                    println("[stub] socket $event refused: ${e.message}")
                    client.sendEvent("message:error", mapOf("event" to event, "message" to e.message))
                }
            }
        }
    }
}
