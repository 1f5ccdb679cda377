// Stand-in for the app's backend, for local runs and tests: the in-memory state, its seed loader and
// the JSON shapes (keys of the app's data classes) built from it.
package com.alrarel.stub

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

class ApiError(val status: Int, override val message: String) : RuntimeException(message)

fun fail(status: Int, message: String): Nothing = throw ApiError(status, message)

fun now(): Long = System.currentTimeMillis()
fun fmt(ms: Long): String = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date(ms))
const val DAY = 86_400_000L

fun km(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
    val r = Math.PI / 180
    val a = sin((lat2 - lat1) * r / 2).pow(2) + cos(lat1 * r) * cos(lat2 * r) * sin((lon2 - lon1) * r / 2).pow(2)
    return 12742 * asin(sqrt(a))
}

/** Persian/Arabic digits to ASCII, other characters dropped: "۰۹۱۲ 000" -> "0912000". */
fun digits(s: String?): String = s.orEmpty().map { c ->
    when (c) { in '۰'..'۹' -> '0' + (c - '۰'); in '٠'..'٩' -> '0' + (c - '٠'); else -> c }
}.filter { it.isDigit() }.joinToString("")

/** A mobile number as 09xxxxxxxxx: "+98 912 …", "912…" and Persian digits are accepted. */
fun normPhone(raw: String?): String {
    val p = digits(raw)
    return if (p.startsWith("98") && p.length == 12) "0" + p.drop(2) else if (p.startsWith("9") && p.length == 10) "0$p" else p
}

class User(val id: Long, var phone: String) {
    val tokens = HashSet<String>()
    var username: String? = null
    var displayName: String? = null
    var email: String? = null
    var avatarUrl: String? = null
    var registeredAt = now()
    var verified = false
    var vip = false
    var credits = 0
    var pendingLikes = 0
    var pendingDislikes = 0
    var fromLikes = 0
    var lostDislikes = 0
    var termsAccepted = 0
    var referralCode = "U$id"
    var referredBy: Long? = null
    var deleted = false
    var online = 0
    var feedSpent = 0
    var referralAward = 0
    val profile = LinkedHashMap<String, Any?>().apply { PROFILE_KEYS.forEach { put(it, null) }; put("default_feed_enabled", false) }
    val following = LinkedHashSet<Long>()
    val blocked = HashSet<Long>()
    val history = ArrayList<Map<String, Any?>>()
    val name get() = displayName?.takeIf { it.isNotBlank() } ?: username ?: phone

    companion object {
        val PROFILE_KEYS = listOf(
            "business_name", "business_description", "phone", "email", "website", "address", "latitude", "longitude",
            "profile_image", "social_instagram", "social_telegram", "social_whatsapp", "social_eitaa", "social_bale",
            "social_rubika", "profile_slug", "default_feed_enabled", "default_category_id", "default_subcategory_id",
            "job_title", "default_card_template",
        )
    }
}

class CardRec(val id: Long, val userId: Long) {
    var name: String? = null
    var image: String? = null
    var phone: String? = null
    var address: String? = null
    var description: String? = null
    var business: String? = null
    var template: String? = null
    var lat: Double? = null
    var lon: Double? = null
    var city: String? = null
    var province: String? = null
    var categoryId: Long? = null
    var subcategoryId: Long? = null
    var feedUntil = 0L
    var requestedFeed = false
    var createdAt = now()
    var views = 0
    var isDefault = false
    var printPaid = false
    var deleted = false
    val likes = LinkedHashMap<Long, String>()
    val ratings = ArrayList<Pair<Long, Int>>()
    val inFeed get() = feedUntil > now()
}

class Comment(val id: Long, val target: String, val targetId: Long, val userId: Long, val text: String, val rating: Int, val parentId: Long?) {
    val createdAt = now()
}

class Conv(val id: Long, val a: Long, val b: Long) {
    val hiddenUpTo = HashMap<Long, Long>()
    fun other(uid: Long) = if (uid == a) b else a
    fun has(uid: Long) = uid == a || uid == b
}

class Msg(val id: Long, val convId: Long, val senderId: Long) {
    var text: String? = null
    var type = "text"
    var attachment: String? = null
    var duration: Int? = null
    val createdAt = now()
    var readAt: Long? = null
    var deliveredAt: Long? = null
    var editedAt: Long? = null
    var replyTo: Long? = null
    var deleted = false
    val likes = HashSet<Long>()
}

class Ticket(val id: Long, val userId: Long, val subject: String, val category: String?, val priority: String) {
    var status = "open"
    val createdAt = now()
    var updatedAt = createdAt
    val replies = ArrayList<Map<String, Any?>>()
}

class Notice(val id: Long, val userId: Long, val type: String, val title: String, val message: String?, val url: String?,
             val objectType: String?, val objectId: Long, val actorId: Long) {
    val createdAt = now()
    var read = false
}

class Node(val id: Long, val categoryId: Long, val parentId: Long?, val name: String, val slug: String?, val icon: String?, val iconType: String?) {
    val children = ArrayList<Node>()
}

class Place(val name: String, val city: String, val province: String, val road: String?, val lat: Double, val lon: Double)

class Store(seed: JsonObject) {
    val settings = seed.getAsJsonObject("settings")
    fun setting(key: String) = settings.get(key).asInt
    val terms = seed.getAsJsonObject("terms")
    val termsVersion = terms.get("version").asInt
    val templates: JsonArray = seed.getAsJsonArray("templates")
    val users = LinkedHashMap<Long, User>()
    val cards = LinkedHashMap<Long, CardRec>()
    val comments = ArrayList<Comment>()
    val convs = LinkedHashMap<Long, Conv>()
    val msgs = LinkedHashMap<Long, Msg>()
    val tickets = LinkedHashMap<Long, Ticket>()
    val notices = ArrayList<Notice>()
    val verifications = ArrayList<MutableMap<String, Any?>>()
    val feedback = ArrayList<Map<String, Any?>>()
    val reports = ArrayList<Map<String, Any?>>()
    val uploads = HashMap<String, Pair<String, ByteArray>>()
    val otps = HashMap<String, String>()
    val ssoTickets = HashMap<String, Long>()
    val categories = ArrayList<Node>()
    val places = ArrayList<Place>()
    private var seq = 1000L
    fun nextId() = ++seq

    init {
        for (e in seed.getAsJsonArray("users")) {
            val o = e.asJsonObject
            val u = User(o.long("id")!!, o.str("phone")!!)
            o.str("token")?.let { u.tokens += it }; u.username = o.str("username"); u.displayName = o.str("display_name")
            u.email = o.str("email"); u.credits = o.long("credits")?.toInt() ?: 0
            u.verified = o.bool("is_verified"); u.vip = o.bool("is_vip")
            u.termsAccepted = o.long("terms_accepted")?.toInt() ?: 0
            o.str("referral_code")?.let { u.referralCode = it }
            u.referredBy = o.long("referred_by")
            u.registeredAt = now() - 60 * DAY + u.id * DAY
            u.avatarUrl = "/media/seed/user-${u.id}.png"
            o.getAsJsonObject("profile")?.entrySet()?.forEach { (k, v) -> u.profile[k] = plain(v) }
            if (u.profile["business_name"] != null) u.profile["profile_image"] = u.avatarUrl
            users[u.id] = u
        }
        for (f in seed.getAsJsonArray("follows")) users[f.asJsonArray[0].asLong]?.following?.add(f.asJsonArray[1].asLong)
        for (e in seed.getAsJsonArray("categories")) {
            val o = e.asJsonObject
            val cat = node(o, o.long("id")!!, null)
            o.getAsJsonArray("subcategories")?.forEach { cat.children += subtree(it.asJsonObject, cat.id, null) }
            categories += cat
        }
        for (e in seed.getAsJsonArray("cards")) {
            val o = e.asJsonObject
            val c = CardRec(o.long("id")!!, o.long("user_id")!!)
            c.name = o.str("card_name"); c.description = o.str("description"); c.phone = o.str("phone")
            c.address = o.str("address"); c.city = o.str("city"); c.province = o.str("province")
            c.lat = o.get("latitude")?.asDouble; c.lon = o.get("longitude")?.asDouble
            c.categoryId = o.long("category_id"); c.subcategoryId = o.long("subcategory_id")
            c.isDefault = o.bool("is_default"); c.image = "/media/seed/card-${c.id}.png"
            c.createdAt = now() - (o.long("age_days") ?: 0) * DAY
            if (o.bool("show_in_feed")) { c.feedUntil = now() + setting("feed_days") * DAY; c.requestedFeed = true }
            cards[c.id] = c
        }
        for (l in seed.getAsJsonArray("likes")) cards[l.asJsonArray[1].asLong]?.likes?.put(l.asJsonArray[0].asLong, l.asJsonArray[2].asString)
        for (r in seed.getAsJsonArray("ratings")) cards[r.asJsonArray[1].asLong]?.ratings?.add(r.asJsonArray[0].asLong to r.asJsonArray[2].asInt)
        for (e in seed.getAsJsonArray("places")) {
            val o = e.asJsonObject
            places += Place(o.str("name")!!, o.str("city")!!, o.str("province")!!, o.str("road"), o.get("lat").asDouble, o.get("lon").asDouble)
        }
    }

    private fun node(o: JsonObject, categoryId: Long, parentId: Long?) =
        Node(o.long("id")!!, categoryId, parentId, o.str("name")!!, o.str("slug"), o.str("icon"), o.str("icon_type"))

    private fun subtree(o: JsonObject, categoryId: Long, parentId: Long?): Node {
        val n = node(o, categoryId, parentId)
        o.getAsJsonArray("children")?.forEach { n.children += subtree(it.asJsonObject, categoryId, n.id) }
        return n
    }

    // ---- lookups ----
    fun user(id: Long): User = users[id]?.takeIf { !it.deleted } ?: fail(404, "کاربر پیدا نشد")
    fun card(id: Long): CardRec = cards[id]?.takeIf { !it.deleted && !users[it.userId]!!.deleted } ?: fail(404, "کارت پیدا نشد")
    fun byToken(token: String?): User? = token?.takeIf { it.isNotBlank() }?.let { t -> users.values.firstOrNull { t in it.tokens && !it.deleted } }
    fun allNodes(): List<Node> = categories.flatMap { walk(it) }
    private fun walk(n: Node): List<Node> = listOf(n) + n.children.flatMap { walk(it) }
    fun nodeName(id: Long?): String? = id?.let { i -> allNodes().firstOrNull { it.id == i }?.name }
    /** The node and every id below it. */
    fun subtreeIds(id: Long): Set<Long> = allNodes().firstOrNull { it.id == id }?.let { n -> walk(n).map { it.id }.toSet() } ?: setOf(id)
    fun pathOf(id: Long): List<Node> {
        val all = allNodes().associateBy { it.id }
        val out = ArrayList<Node>()
        var n = all[id]
        while (n != null) { out.add(0, n); n = n.parentId?.let { all[it] } ?: if (n.id != n.categoryId) all[n.categoryId] else null }
        return out
    }
    fun liveCards() = cards.values.filter { !it.deleted && users[it.userId]?.deleted == false }
    fun followers(uid: Long) = users.values.filter { !it.deleted && uid in it.following }
    fun slugOwner(slug: String) = users.values.firstOrNull { !it.deleted && (it.profile["profile_slug"] as? String)?.equals(slug, true) == true }

    // ---- money and events ----
    fun credit(u: User, amount: Int, reason: String) {
        u.credits += amount
        u.history.add(0, mapOf("type" to if (amount >= 0) "credit" else "debit", "reason" to reason, "amount" to amount, "at" to fmt(now())))
    }

    fun notify(uid: Long, type: String, title: String, message: String?, objectType: String?, objectId: Long, actorId: Long, url: String? = null) {
        if (uid == actorId || users[uid]?.deleted != false) return
        val n = Notice(nextId(), uid, type, title, message, url, objectType, objectId, actorId)
        notices += n
        // Over the socket too, without its id, so that the app's chat rules skip it as no message; a
        // chat message's notice goes out as the message's own message:notify.
        if (objectType != "conversation") StubSocket.toUser(uid, "message:notify", noticeJson(n) - "id")
    }

    // ---- JSON shapes ----
    fun abs(base: String, url: String?): String? = url?.let { if (it.startsWith("/")) base + it else it }

    fun profileUrl(base: String, u: User): String =
        (u.profile["profile_slug"] as? String)?.takeIf { it.isNotBlank() }?.let { "$base/@$it" } ?: "$base/?vcardi_user=${u.id}"

    fun cardJson(c: CardRec, viewer: User?, base: String, lat: Double? = null, lon: Double? = null, detail: Boolean = false): Map<String, Any?> {
        val owner = users[c.userId]!!
        val total = c.ratings.sumOf { it.second }
        val top = comments.filter { it.target == "card" && it.targetId == c.id && it.parentId == null }
        val mine = viewer?.let { v -> top.firstOrNull { it.userId == v.id } }
        return linkedMapOf(
            "id" to c.id, "user_id" to c.userId, "card_name" to c.name, "card_image" to abs(base, c.image),
            "phone" to c.phone, "address" to c.address, "description" to c.description, "latitude" to c.lat, "longitude" to c.lon,
            "likes_count" to c.likes.values.count { it == "like" }, "ratings_count" to c.ratings.map { it.first }.toSet().size,
            "ratings_total" to c.ratings.size, "rating_average" to if (c.ratings.isEmpty()) 0.0 else total.toDouble() / c.ratings.size,
            "city" to c.city, "province" to c.province, "business_name" to (c.business ?: owner.profile["business_name"]), "template" to c.template,
            "profile_image" to abs(base, owner.profile["profile_image"] as? String ?: owner.avatarUrl),
            "is_verified" to owner.verified, "is_vip" to isVip(owner),
            "distance" to if (lat != null && lon != null && c.lat != null && c.lon != null) km(lat, lon, c.lat!!, c.lon!!) else null,
            "url" to "$base/card/${c.id}/", "category_name" to nodeName(c.categoryId), "subcategory_name" to nodeName(c.subcategoryId),
            "dislikes_count" to c.likes.values.count { it == "dislike" }, "like_type" to viewer?.let { c.likes[it.id] },
            "feed_expired" to (c.requestedFeed && !c.inFeed), "owner" to if (detail) profileJson(owner, viewer, base, false) else null,
            "comments" to commentsJson("card", c.id, viewer, base), "comment_count" to top.size,
            "comment_rating_average" to top.filter { it.rating > 0 }.map { it.rating }.average().takeIf { !it.isNaN() }.let { it ?: 0.0 },
            "my_comment" to mine?.let { mapOf("id" to it.id, "text" to it.text, "rating" to it.rating, "status" to "approved") },
            "can_comment" to (viewer != null && viewer.id != c.userId && mine == null),
        )
    }

    fun isVip(u: User) = u.vip || u.credits >= setting("vip_min_credits")

    fun commentsJson(target: String, id: Long, viewer: User?, base: String, parent: Long? = null): List<Map<String, Any?>> =
        comments.filter { it.target == target && it.targetId == id && it.parentId == parent }.map { c ->
            val u = users[c.userId]!!
            linkedMapOf("id" to c.id, "user_id" to c.userId, "text" to c.text, "rating" to c.rating, "created_at" to fmt(c.createdAt),
                "name" to u.name, "image" to abs(base, u.avatarUrl), "is_mine" to (viewer?.id == c.userId),
                "replies" to commentsJson(target, id, viewer, base, c.id))
        }

    fun ownProfileJson(u: User, base: String): Map<String, Any?> {
        val def = liveCards().firstOrNull { it.userId == u.id && it.isDefault }
        return linkedMapOf<String, Any?>("user_id" to u.id).apply {
            putAll(u.profile)
            put("profile_image", abs(base, u.profile["profile_image"] as String?))
            put("is_verified", u.verified); put("display_name", u.displayName); put("username", u.username)
            put("profile_url", profileUrl(base, u)); put("default_card_id", def?.id); put("default_card_image", abs(base, def?.image))
        }
    }

    /** BusinessProfile: the public profile with counters, cards and comments. */
    fun profileJson(u: User, viewer: User?, base: String, withCards: Boolean = true): Map<String, Any?> =
        LinkedHashMap(ownProfileJson(u, base)).apply {
            if (viewer?.id != u.id) { remove("default_feed_enabled"); remove("default_card_template") }
            val top = comments.filter { it.target == "profile" && it.targetId == u.id && it.parentId == null }
            put("is_vip", isVip(u)); put("followers_count", followers(u.id).size); put("following_count", u.following.size)
            put("is_following", viewer?.following?.contains(u.id) == true); put("is_online", u.online > 0)
            put("cards_count", liveCards().count { it.userId == u.id })
            if (withCards) put("cards", liveCards().filter { it.userId == u.id }.map { cardJson(it, viewer, base) })
            put("comments", if (withCards) commentsJson("profile", u.id, viewer, base) else null)
            put("comment_count", top.size)
            put("comment_rating_average", top.filter { it.rating > 0 }.map { it.rating }.average().takeIf { !it.isNaN() } ?: 0.0)
            put("my_comment", viewer?.let { v -> top.firstOrNull { it.userId == v.id } }?.let { mapOf("id" to it.id, "text" to it.text, "rating" to it.rating, "status" to "approved") })
            put("can_comment", viewer != null && viewer.id != u.id && top.none { it.userId == viewer.id })
        }

    fun chatUser(u: User, base: String): Map<String, Any?> = linkedMapOf(
        "user_id" to u.id, "name" to u.name, "username" to u.username, "phone" to u.phone,
        "profile_image" to abs(base, u.avatarUrl), "business_name" to u.profile["business_name"],
        "business_image" to abs(base, u.profile["profile_image"] as String?), "profile_slug" to u.profile["profile_slug"],
        "is_online" to (u.online > 0), "is_verified" to u.verified,
    )

    fun msgJson(m: Msg, viewer: Long, base: String): Map<String, Any?> {
        val reply = m.replyTo?.let { msgs[it] }?.takeIf { !it.deleted }
        return linkedMapOf(
            "id" to m.id, "conversation_id" to m.convId, "sender_id" to m.senderId, "message" to m.text, "message_type" to m.type,
            "attachment_url" to abs(base, m.attachment), "media_duration" to m.duration, "created_at" to fmt(m.createdAt),
            "is_read" to (m.readAt != null), "read_at" to m.readAt?.let(::fmt), "delivered_at" to m.deliveredAt?.let(::fmt),
            "edited_at" to m.editedAt?.let(::fmt), "reply_to_message_id" to m.replyTo, "reply_text" to reply?.text,
            "reply_sender_id" to reply?.senderId, "like_count" to m.likes.size, "liked" to (viewer in m.likes),
        )
    }

    fun ticketJson(t: Ticket): Map<String, Any?> = linkedMapOf(
        "id" to t.id, "ticket_number" to "T-${t.id}", "subject" to t.subject, "category" to t.category, "priority" to t.priority,
        "status" to t.status, "created_at" to fmt(t.createdAt), "updated_at" to fmt(t.updatedAt),
    )

    fun noticeJson(n: Notice): Map<String, Any?> = linkedMapOf(
        "id" to n.id, "type" to n.type, "title" to n.title, "message" to n.message, "url" to n.url, "is_read" to n.read,
        "time" to fmt(n.createdAt), "icon" to null, "object_type" to n.objectType, "object_id" to n.objectId,
        "actor_id" to n.actorId, "created_at" to fmt(n.createdAt),
    )

    fun nodeJson(n: Node, top: Boolean): Map<String, Any?> = if (top) linkedMapOf(
        "id" to n.id, "name" to n.name, "slug" to n.slug, "icon" to n.icon, "icon_type" to n.iconType,
        "subcategories" to n.children.map { nodeJson(it, false) },
    ) else linkedMapOf(
        "id" to n.id, "category_id" to n.categoryId, "parent_id" to n.parentId, "name" to n.name, "slug" to n.slug,
        "icon" to n.icon, "icon_type" to n.iconType, "children" to n.children.map { nodeJson(it, false) },
    )

    companion object {
        fun load(): Store {
            val path = System.getProperty("alrarel.stub.seed", "stubs/seed.json")
            return Store(File(path).readText().let { JsonParser.parseString(it).asJsonObject })
        }
    }
}

fun JsonObject.str(k: String): String? = get(k)?.takeIf { !it.isJsonNull }?.asString
fun JsonObject.long(k: String): Long? = get(k)?.takeIf { !it.isJsonNull }?.asLong
fun JsonObject.bool(k: String): Boolean = get(k)?.takeIf { !it.isJsonNull }?.asBoolean == true

/** A JSON value as plain Kotlin (String, Long/Double, Boolean, List, Map). */
fun plain(e: JsonElement?): Any? = when {
    e == null || e.isJsonNull -> null
    e.isJsonArray -> e.asJsonArray.map { plain(it) }
    e.isJsonObject -> e.asJsonObject.entrySet().associate { it.key to plain(it.value) }
    e.asJsonPrimitive.isBoolean -> e.asBoolean
    e.asJsonPrimitive.isNumber -> e.asNumber.toString().let { s -> s.toLongOrNull() ?: s.toDouble() }
    else -> e.asString
}
