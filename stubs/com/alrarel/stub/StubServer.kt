// Stand-in for the app's backend, for local runs and tests: one Netty port serving REST, Socket.IO,
// Geo, Jobs, media and the two map pages over in-memory state seeded from stubs/seed.json.
//
// Path layout (base URL http://localhost:PORT, the value meant for the alrarel.backend property):
//   /api/...              REST of AlrarelApi, envelope {success, data}; errors 4xx/5xx {success:false, message}
//   /socket.io/...        Socket.IO (token in the query or the auth object)
//   /geo/api/reverse      Geo reverse (?lat&lon), /geo/api/suggest (?q&limit&lat&lon)
//   /jobs/api/suggest     Jobs suggest (?q&limit), POST /jobs/api/resolve
//   /media/...            uploads (/media/uploads/...) and generated seed and print images (/media/seed/..., /media/print/...)
//   /map/                 map page stand-in (list), /picker/ place-picker page stand-in (list)
//   /card/{id}/, /@slug, /?vcardi_user=ID, /sso   site pages the app links to
package com.alrarel.stub

import com.corundumstudio.socketio.AuthorizationResult
import com.corundumstudio.socketio.Configuration
import com.corundumstudio.socketio.SocketIOChannelInitializer
import com.corundumstudio.socketio.SocketIOServer
import com.google.gson.GsonBuilder
import com.google.gson.JsonParser
import io.netty.buffer.Unpooled
import io.netty.channel.ChannelFutureListener
import io.netty.channel.ChannelHandler
import io.netty.channel.ChannelHandlerContext
import io.netty.channel.ChannelInboundHandlerAdapter
import io.netty.channel.ChannelPipeline
import io.netty.handler.codec.http.DefaultFullHttpResponse
import io.netty.handler.codec.http.FullHttpRequest
import io.netty.handler.codec.http.HttpHeaderNames
import io.netty.handler.codec.http.HttpHeaders
import io.netty.handler.codec.http.HttpMethod
import io.netty.handler.codec.http.HttpResponseStatus
import io.netty.handler.codec.http.HttpUtil
import io.netty.handler.codec.http.HttpVersion
import io.netty.handler.codec.http.QueryStringDecoder
import io.netty.handler.codec.http.multipart.DefaultHttpDataFactory
import io.netty.handler.codec.http.multipart.FileUpload
import io.netty.handler.codec.http.multipart.HttpPostRequestDecoder
import java.net.InetAddress
import java.net.ServerSocket
import java.security.SecureRandom

class Upload(val name: String, val type: String, val bytes: ByteArray)

/** A response that is not the {success, data} envelope. */
class Raw(val status: Int, val type: String, val bytes: ByteArray, val headers: Map<String, String> = emptyMap())

/** A JSON body sent as it is, without the envelope. */
class Bare(val body: Any?)

/** Body values from JSON (REST) or a Socket.IO payload, read loosely as the app sends them. */
class Body(val map: Map<String, Any?>) {
    fun str(k: String): String? = map[k]?.let { if (it is Double && it % 1 == 0.0) it.toLong().toString() else it.toString() }
    fun text(k: String): String? = str(k)?.trim()?.takeIf { it.isNotEmpty() }
    fun long(k: String): Long? = when (val v = map[k]) { is Number -> v.toLong(); is String -> v.trim().toDoubleOrNull()?.toLong(); else -> null }
    fun double(k: String): Double? = when (val v = map[k]) { is Number -> v.toDouble(); is String -> v.trim().toDoubleOrNull(); else -> null }
    fun bool(k: String): Boolean? = when (val v = map[k]) { is Boolean -> v; is Number -> v.toInt() != 0; is String -> v == "1" || v.equals("true", true); else -> null }
    fun has(k: String) = map.containsKey(k)
}

class Req(val method: String, val path: String, val query: Map<String, List<String>>, val headers: HttpHeaders,
          val body: Body, val files: List<Upload>, val base: String, val store: Store) {
    var params: Map<String, String> = emptyMap()
    fun q(k: String): String? = query[k]?.firstOrNull()?.takeIf { it.isNotEmpty() }
    fun qInt(k: String, def: Int) = q(k)?.toIntOrNull() ?: def
    fun qLong(k: String) = q(k)?.toLongOrNull()
    fun qDouble(k: String) = q(k)?.toDoubleOrNull()
    fun id(k: String = "id"): Long = params[k]?.toLongOrNull() ?: fail(404, "پیدا نشد")
    val viewer: User? by lazy { store.byToken(headers.get(HttpHeaderNames.AUTHORIZATION)?.removePrefix("Bearer ")?.trim()) }
    fun me(): User = viewer ?: fail(401, "ابتدا وارد حساب شوید")
}

class Router {
    private class Route(val method: String, val regex: Regex, val names: List<String>, val handler: (Req) -> Any?)
    private val routes = ArrayList<Route>()

    fun on(method: String, pattern: String, handler: (Req) -> Any?) {
        val names = Regex("\\{(\\w+)}").findAll(pattern).map { it.groupValues[1] }.toList()
        val regex = Regex("^" + pattern.replace(Regex("\\{\\w+}"), "([^/]+)") + "/?$")
        routes += Route(method, regex, names, handler)
    }

    /** Null when no route has this path; a 405 when only other methods do. */
    fun find(method: String, path: String): Pair<(Req) -> Any?, Map<String, String>>? {
        var pathKnown = false
        for (r in routes) {
            val m = r.regex.matchEntire(path) ?: continue
            pathKnown = true
            if (r.method == method) return r.handler to r.names.zip(m.groupValues.drop(1)).toMap()
        }
        return if (pathKnown) ({ _: Req -> fail(405, "روش درخواست پشتیبانی نمی‌شود") } to emptyMap()) else null
    }
}

object StubServer {
    private val gson = GsonBuilder().serializeNulls().disableHtmlEscaping().create()
    private val random = SecureRandom()
    @Volatile private var server: SocketIOServer? = null
    @Volatile var port = 0
        private set
    @Volatile lateinit var store: Store
        private set
    private val router = Router()
    private var registered = false
    val base get() = "http://localhost:$port"

    /** Starts on [port] (0 picks a free one) with a fresh state from the seed and returns the bound port. */
    @Synchronized
    fun start(port: Int = 0): Int {
        stop()
        val bound = if (port != 0) port else ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        store = Store.load()
        if (!registered) { StubApi.register(router); StubWeb.register(router); registered = true }
        val config = Configuration().apply {
            hostname = "localhost"
            this.port = bound
            maxHttpContentLength = 20 * 1024 * 1024
            maxFramePayloadLength = 1024 * 1024
            socketConfig.isReuseAddress = true
            // A session not upgraded to websocket in time is dropped from its rooms while the client
            // still counts itself connected. An upgrade can wait past the default 10 s on a pending
            // poll, which ends only with the next packet sent, or on a stall of this JVM, which the
            // stand-in shares with the app; so the wait outlasts the ping, as for an unresponsive client.
            upgradeTimeout = pingInterval + pingTimeout
            setAuthorizationListener { data ->
                val token = data.getSingleUrlParam("token") ?: (data.authToken as? Map<*, *>)?.get("token")?.toString()
                val user = synchronized(store) { store.byToken(token) }
                if (user == null) AuthorizationResult.FAILED_AUTHORIZATION else AuthorizationResult.SUCCESSFUL_AUTHORIZATION
            }
        }
        val s = SocketIOServer(config)
        s.setPipelineFactory(object : SocketIOChannelInitializer() {
            override fun addSocketioHandlers(pipeline: ChannelPipeline) {
                super.addSocketioHandlers(pipeline)
                pipeline.addBefore(AUTHORIZE_HANDLER, "stubHttp", HttpHandler())
            }
        })
        StubSocket.attach(s)
        try { s.start() } catch (e: Throwable) { s.stop(); throw e }
        server = s
        this.port = bound
        println("[stub] backend on $base (seed ${System.getProperty("alrarel.stub.seed", "stubs/seed.json")})")
        return bound
    }

    @Synchronized
    fun stop() {
        server?.stop()
        server = null
    }

    /** The last sign-in code made for [phone] (written to stdout too); null if none is pending. */
    fun lastOtp(phone: String): String? = synchronized(store) { store.otps[normPhone(phone)] }

    /** A support answer on a ticket, as staff would write it; notifies the ticket's owner. */
    fun adminReply(ticketId: Long, text: String) = synchronized(store) { StubApi.addTicketReply(store, ticketId, null, text) }

    /** A notice from staff to [userId] (an announcement, a terms update), as the admin panel would send it. */
    fun adminNotice(userId: Long, type: String, title: String, message: String?, objectType: String?) =
        synchronized(store) { store.notify(userId, type, title, message, objectType, 0, 0) }

    internal fun newOtp(): String = (10000 + random.nextInt(90000)).toString()
    internal fun newToken(): String = ByteArray(24).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }

    fun json(value: Any?): ByteArray = gson.toJson(value).toByteArray(Charsets.UTF_8)

    /** Answers every request that is not for Socket.IO; the rest go on down the pipeline. */
    @ChannelHandler.Sharable
    private class HttpHandler : ChannelInboundHandlerAdapter() {
        override fun channelRead(ctx: ChannelHandlerContext, msg: Any) {
            if (msg !is FullHttpRequest || msg.uri().startsWith("/socket.io")) { ctx.fireChannelRead(msg); return }
            val res = try { handle(msg) } catch (e: Throwable) {
                e.printStackTrace(); Raw(500, "application/json", json(mapOf("success" to false, "message" to "خطای سرور: ${e.message}")))
            }
            val keepAlive = HttpUtil.isKeepAlive(msg)
            msg.release()
            val out = DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.valueOf(res.status), Unpooled.wrappedBuffer(res.bytes))
            out.headers().set(HttpHeaderNames.CONTENT_TYPE, res.type).setInt(HttpHeaderNames.CONTENT_LENGTH, res.bytes.size)
            out.headers().set(HttpHeaderNames.CACHE_CONTROL, "no-store")
            // Pages served from elsewhere (the designer's app assets) call the REST API too.
            out.headers().set(HttpHeaderNames.ACCESS_CONTROL_ALLOW_ORIGIN, "*")
            res.headers.forEach { (k, v) -> out.headers().set(k, v) }
            if (keepAlive) out.headers().set(HttpHeaderNames.CONNECTION, "keep-alive")
            val f = ctx.writeAndFlush(out)
            if (!keepAlive) f.addListener(ChannelFutureListener.CLOSE)
        }

        private fun handle(msg: FullHttpRequest): Raw {
            if (msg.method() == HttpMethod.OPTIONS) return Raw(204, "text/plain", ByteArray(0), mapOf(
                "Access-Control-Allow-Methods" to "GET, POST, PUT, PATCH, DELETE", "Access-Control-Allow-Headers" to "Authorization, Content-Type"))
            val qs = QueryStringDecoder(msg.uri())
            val path = qs.path()
            val host = msg.headers().get(HttpHeaderNames.HOST) ?: "localhost:$port"
            val files = ArrayList<Upload>()
            val fields = LinkedHashMap<String, Any?>()
            val type = msg.headers().get(HttpHeaderNames.CONTENT_TYPE).orEmpty()
            if (type.startsWith("multipart/")) {
                val decoder = HttpPostRequestDecoder(DefaultHttpDataFactory(false), msg)
                try {
                    for (d in decoder.bodyHttpDatas) when (d) {
                        is FileUpload -> files += Upload(d.filename, d.contentType ?: "application/octet-stream", d.get())
                        is io.netty.handler.codec.http.multipart.Attribute -> fields[d.name] = d.value
                    }
                } finally { decoder.destroy() }
            } else if (msg.content().readableBytes() > 0) {
                val text = msg.content().toString(Charsets.UTF_8)
                if (type.contains("json") || text.trimStart().startsWith("{")) {
                    runCatching { JsonParser.parseString(text).asJsonObject }.getOrNull()?.entrySet()?.forEach { fields[it.key] = plain(it.value) }
                } else QueryStringDecoder(text, false).parameters().forEach { (k, v) -> fields[k] = v.firstOrNull() }
            }
            val method = msg.method().name().let { if (it == HttpMethod.HEAD.name()) "GET" else it }
            val route = router.find(method, path)
                ?: return Raw(404, "application/json; charset=utf-8", json(mapOf("success" to false, "message" to "مسیر پیدا نشد: $path")))
            val req = Req(method, path, qs.parameters(), msg.headers(), Body(fields), files, "http://$host", store)
            req.params = route.second
            return try {
                when (val out = synchronized(store) { route.first(req) }) {
                    is Raw -> out
                    is Bare -> Raw(200, "application/json; charset=utf-8", json(out.body))
                    else -> Raw(200, "application/json; charset=utf-8", json(mapOf("success" to true, "data" to out)))
                }
            } catch (e: ApiError) {
                Raw(e.status, "application/json; charset=utf-8", json(mapOf("success" to false, "message" to e.message, "data" to mapOf("message" to e.message))))
            }
        }
    }

    @JvmStatic
    fun main(args: Array<String>) {
        val p = start(args.firstOrNull()?.toIntOrNull() ?: 8080)
        println("[stub] base URL: http://localhost:$p  (run the app with -Dalrarel.backend=http://localhost:$p)")
        Thread.currentThread().join()
    }
}
