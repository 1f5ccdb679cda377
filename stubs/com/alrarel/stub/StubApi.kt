// Stand-in for the app's backend, for local runs and tests: the REST routes of AlrarelApi under /api/,
// doing their work on the in-memory Store.
package com.alrarel.stub

import java.net.URLEncoder
import kotlin.math.ceil
import kotlin.math.max

object StubApi {
    private val RESERVED = setOf("admin", "api", "app", "map", "media", "support", "card", "login", "settings", "root")

    fun register(r: Router) = with(r) {
        // ---------- sign-in ----------
        on("POST", "/api/auth/otp/send") { q ->
            val phone = phone(q.body.str("phone"))
            val code = StubServer.newOtp()
            q.store.otps[phone] = code
            println("[stub] OTP for $phone: $code")
            mapOf("message" to "کد تایید ارسال شد", "need_name" to q.store.users.values.none { it.phone == phone && !it.deleted })
        }
        on("POST", "/api/auth/otp/verify") { q ->
            val s = q.store
            val phone = phone(q.body.str("phone"))
            val code = digits(q.body.str("otp_code") ?: q.body.str("code"))
            if (code.isEmpty() || s.otps[phone] != code) fail(400, "کد تایید نادرست یا منقضی است")
            s.otps.remove(phone)
            val found = s.users.values.firstOrNull { it.phone == phone && !it.deleted }
            val u = found ?: User(s.nextId(), phone).also { s.users[it.id] = it }
            val token = StubServer.newToken().also { u.tokens += it }
            linkedMapOf("token" to token, "user" to authUser(s, u), "is_new" to (found == null || u.displayName.isNullOrBlank()),
                "needs_terms" to (u.termsAccepted < s.termsVersion), "terms_version" to s.termsVersion)
        }
        on("POST", "/api/auth/sso") { q ->
            val u = q.me()
            val ticket = StubServer.newToken().also { q.store.ssoTickets[it] = u.id }
            val redirect = q.body.text("redirect") ?: "/"
            mapOf("url" to "${q.base}/sso?ticket=$ticket&redirect=${URLEncoder.encode(redirect, "UTF-8")}", "ticket" to ticket)
        }
        on("GET", "/api/auth/me") { q -> authUser(q.store, q.me()) }

        // ---------- wallet ----------
        on("GET", "/api/credits") { q -> wallet(q.store, q.me()) }
        on("GET", "/api/credits/history") { q -> mapOf("items" to q.me().history) }
        on("POST", "/api/credits/claim") { q ->
            val u = q.me()
            if (u.pendingLikes == 0 && u.pendingDislikes == 0) fail(400, "امتیازی برای دریافت وجود ندارد")
            val net = u.pendingLikes - u.pendingDislikes
            q.store.credit(u, net, "likes_claim")
            u.fromLikes += u.pendingLikes; u.lostDislikes += u.pendingDislikes; u.pendingLikes = 0; u.pendingDislikes = 0
            wallet(q.store, u) + mapOf("message" to "$net امتیاز به کیف شما اضافه شد", "claimed" to net)
        }
        for (store in listOf("bazaar", "myket")) {
            on("GET", "/api/credits/$store/products") { q -> q.me(); mapOf("payload" to null, "products" to emptyList<Any>()) }
            on("POST", "/api/credits/$store/verify") { q -> q.me(); fail(402, "پرداخت درون‌برنامه‌ای در این نسخه فعال نیست؛ خریدی تایید نشد") }
        }

        // ---------- account ----------
        on("GET", "/api/account") { q -> account(q.store, q.me(), q.base) }
        on("PATCH", "/api/account") { q ->
            val u = q.me(); val b = q.body; val s = q.store
            val name = b.text("display_name")?.also { if (it.length < 2) fail(422, "نام باید دست‌کم دو حرف باشد") }
            val email = b.text("email")?.also { if (!Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$").matches(it)) fail(422, "ایمیل معتبر نیست") }
            val username = b.text("username")?.also { n ->
                if (s.users.values.any { it.id != u.id && it.username.equals(n, true) }) fail(409, "این نام کاربری گرفته شده است")
            }
            name?.let { u.displayName = it }; if (b.has("email")) u.email = email; username?.let { u.username = it }
            account(s, u, q.base) + mapOf("message" to "حساب ذخیره شد")
        }
        on("POST", "/api/account/avatar") { q ->
            val u = q.me()
            u.avatarUrl = saveUpload(q)["url"].toString().removePrefix(q.base)
            account(q.store, u, q.base) + mapOf("message" to "تصویر ذخیره شد")
        }
        on("POST", "/api/account/delete") { q ->
            val u = q.me()
            val confirm = q.body.text("confirm").orEmpty()
            if (confirm != "حذف" && !confirm.equals("DELETE", true) && digits(confirm) != u.phone) fail(400, "برای حذف حساب، کلمه «حذف» را وارد کنید")
            u.deleted = true; u.tokens.clear()
            mapOf("message" to "حساب شما حذف شد")
        }

        // ---------- verification and uploads ----------
        on("GET", "/api/verification") { q ->
            val u = q.me()
            mapOf("is_verified" to u.verified, "request" to q.store.verifications.lastOrNull { it["user_id"] == u.id }?.minus("user_id"))
        }
        on("POST", "/api/verification") { q ->
            val u = q.me(); val b = q.body; val s = q.store
            if (u.verified) fail(409, "حساب شما قبلاً تایید شده است")
            if (s.verifications.any { it["user_id"] == u.id && it["status"] == "pending" }) fail(409, "درخواست قبلی شما در حال بررسی است")
            val name = b.text("full_name") ?: fail(422, "نام و نام خانوادگی را وارد کنید")
            val nid = digits(b.str("national_id")).takeIf { it.length == 10 } ?: fail(422, "کد ملی باید ۱۰ رقم باشد")
            val docs = (b.map["documents"] as? List<*>)?.map { it.toString() }.orEmpty().ifEmpty { fail(422, "حداقل یک سند بارگذاری کنید") }
            s.verifications += linkedMapOf("user_id" to u.id, "id" to s.nextId(), "full_name" to name, "national_id" to nid,
                "business_registration_number" to b.text("business_registration_number"), "business_name" to b.text("business_name"),
                "business_address" to b.text("business_address"), "phone" to (b.text("phone") ?: u.phone), "email" to (b.text("email") ?: u.email),
                "documents" to docs,
                "status" to "pending", "admin_notes" to null, "created_at" to fmt(now()))
            mapOf("message" to "درخواست تایید ثبت شد و بررسی می‌شود")
        }
        on("POST", "/api/verification/upload") { q -> q.me(); saveUpload(q) }
        on("POST", "/api/chat/upload") { q -> q.me(); saveUpload(q) }

        // ---------- profiles ----------
        on("GET", "/api/profiles/card-templates") { q -> mapOf("templates" to q.store.templates) }
        on("GET", "/api/profiles/me") { q -> q.store.ownProfileJson(q.me(), q.base) }
        on("PUT", "/api/profiles/me") { q -> updateProfile(q) }
        on("GET", "/api/profiles/slug-available") { q -> slugCheck(q.store, q.q("slug").orEmpty(), q.viewer) }
        on("GET", "/api/profiles/by-slug/{slug}") { q ->
            val u = q.store.slugOwner(q.params["slug"]!!.trimStart('@')) ?: fail(404, "صفحه‌ای با این نشانی پیدا نشد")
            mapOf("user_id" to u.id, "profile_slug" to u.profile["profile_slug"])
        }
        on("GET", "/api/profiles/{id}") { q -> q.store.profileJson(q.store.user(q.id()), q.viewer, q.base) }
        on("POST", "/api/profiles/{id}/follow") { q ->
            val me = q.me(); val s = q.store; val target = s.user(q.id())
            if (target.id == me.id) fail(400, "نمی‌توانید خودتان را دنبال کنید")
            if (me.following.remove(target.id)) s.notify(target.id, "unfollow", "${me.name} دیگر شما را دنبال نمی‌کند", null, "user", me.id, me.id)
            else { me.following += target.id; s.notify(target.id, "follow", "${me.name} شما را دنبال کرد", null, "user", me.id, me.id) }
            s.profileJson(target, me, q.base)
        }
        on("GET", "/api/profiles/{id}/followers") { q -> follows(q, q.store.followers(q.store.user(q.id()).id)) }
        on("GET", "/api/profiles/{id}/following") { q -> follows(q, q.store.user(q.id()).following.mapNotNull { id -> q.store.users[id]?.takeIf { !it.deleted } }) }
        on("POST", "/api/profiles/{id}/comments") { q -> comment(q, "profile", q.store.user(q.id()).id, q.id()) }

        // ---------- feed and search ----------
        on("GET", "/api/feed") { q -> listing(q, q.store.liveCards().filter { it.inFeed }) }
        on("GET", "/api/feed/liked") { q -> val me = q.me(); listing(q, q.store.liveCards().filter { it.likes[me.id] == "like" }) }
        on("GET", "/api/feed/following") { q -> val me = q.me(); listing(q, q.store.liveCards().filter { it.userId in me.following }) }
        on("GET", "/api/search") { q -> search(q) }
        on("GET", "/api/categories") { q -> q.store.categories.map { q.store.nodeJson(it, true) } }
        on("GET", "/api/dashboard") { q -> dashboard(q.store, q.me()) }

        // ---------- cards ----------
        on("GET", "/api/cards/mine") { q ->
            val me = q.me()
            mapOf("cards" to q.store.liveCards().filter { it.userId == me.id }.sortedByDescending { it.createdAt }.map { myCard(q, it) },
                "print_card_cost" to q.store.setting("print_card_cost"))
        }
        on("GET", "/api/cards/{id}") { q ->
            val c = q.store.card(q.id())
            if (q.viewer?.id != c.userId) c.views++
            q.store.cardJson(c, q.viewer, q.base, q.qDouble("lat"), q.qDouble("lon"), detail = true)
        }
        on("DELETE", "/api/cards/{id}") { q ->
            val (me, c) = ownCard(q)
            val refund = feedRefund(q.store, c)
            if (refund > 0) q.store.credit(me, refund, "feed_refund")
            c.deleted = true; c.feedUntil = 0
            mapOf("message" to "کارت حذف شد", "new_credits" to me.credits)
        }
        on("POST", "/api/cards") { q -> saveCard(q, null) }
        on("POST", "/api/cards/{id}") { q -> saveCard(q, ownCard(q).second) }
        on("POST", "/api/cards/{id}/like") { q -> like(q) }
        on("POST", "/api/cards/{id}/rate") { q -> rate(q) }
        on("POST", "/api/cards/{id}/comments") { q -> comment(q, "card", q.store.card(q.id()).userId, q.id()) }
        on("POST", "/api/cards/{id}/print") { q ->
            val (me, c) = ownCard(q); val s = q.store
            val cost = s.setting("print_card_cost")
            val url = "${q.base}/media/print/card-${c.id}.png"
            if (c.printPaid) return@on linkedMapOf("download_url" to url, "charged" to 0, "cost" to cost, "credits" to me.credits,
                "already_paid" to true, "message" to "فایل چاپ آماده است")
            if (me.credits < cost) fail(402, "برای چاپ کارت $cost امتیاز لازم است")
            s.credit(me, -cost, "print_card"); c.printPaid = true
            linkedMapOf("download_url" to url, "charged" to cost, "cost" to cost, "credits" to me.credits, "already_paid" to false,
                "message" to "فایل چاپ آماده شد")
        }
        on("POST", "/api/cards/{id}/feed") { q -> toggleFeed(q) }

        // ---------- chat ----------
        on("GET", "/api/chat/users") { q ->
            val me = q.me(); val needle = q.q("q")?.trim()?.lowercase().orEmpty()
            val found = q.store.users.values.filter { u ->
                !u.deleted && u.id != me.id && needle.isNotEmpty() &&
                    listOf(u.displayName, u.username, u.phone, u.profile["business_name"] as String?, u.profile["profile_slug"] as String?)
                        .any { it?.lowercase()?.contains(needle) == true }
            }
            mapOf("users" to found.take(20).map { q.store.chatUser(it, q.base) })
        }
        on("POST", "/api/chat/conversations") { q ->
            val me = q.me(); val s = q.store
            val other = s.user(q.body.long("user_id") ?: fail(422, "کاربر مشخص نشده است"))
            if (other.id == me.id) fail(400, "نمی‌توانید با خودتان گفتگو کنید")
            val existing = s.convs.values.firstOrNull { it.has(me.id) && it.has(other.id) }
            val c = existing ?: Conv(s.nextId(), me.id, other.id).also { s.convs[it.id] = it }
            linkedMapOf("conversation_id" to c.id, "created" to (existing == null), "other_user" to s.chatUser(other, q.base))
        }
        on("GET", "/api/chat/conversations") { q ->
            val me = q.me(); val s = q.store
            val list = s.convs.values.filter { it.has(me.id) && s.users[it.other(me.id)]?.deleted == false }.mapNotNull { c ->
                val visible = visibleMsgs(s, c, me.id)
                if (visible.isEmpty() && c.hiddenUpTo.containsKey(me.id)) return@mapNotNull null
                val last = visible.lastOrNull()
                Triple(c, last, visible.count { it.senderId != me.id && it.readAt == null })
            }.sortedByDescending { it.second?.id ?: it.first.id }
            mapOf("conversations" to list.map { (c, last, unread) ->
                linkedMapOf("id" to c.id, "other_user" to s.chatUser(s.users[c.other(me.id)]!!, q.base), "last_message" to last?.let { preview(it) },
                    "last_message_time" to last?.createdAt?.let(::fmt), "unread_count" to unread)
            }, "total" to list.size)
        }
        on("GET", "/api/chat/conversations/{id}") { q ->
            val me = q.me(); val c = conv(q, me); val other = q.store.users[c.other(me.id)]!!
            linkedMapOf("id" to c.id, "other_user" to q.store.chatUser(other, q.base), "is_blocked" to (other.id in me.blocked || me.id in other.blocked))
        }
        on("DELETE", "/api/chat/conversations/{id}") { q ->
            val me = q.me(); val c = conv(q, me)
            c.hiddenUpTo[me.id] = q.store.msgs.values.filter { it.convId == c.id }.maxOfOrNull { it.id } ?: 0L
            mapOf("message" to "گفتگو حذف شد")
        }
        on("GET", "/api/chat/conversations/{id}/messages") { q -> messages(q) }
        on("POST", "/api/chat/conversations/{id}/messages") { q ->
            val me = q.me()
            q.store.msgJson(sendMessage(q.store, me, q.id(), q.body, q.base), me.id, q.base)
        }
        on("POST", "/api/chat/messages/{id}/like") { q ->
            val me = q.me(); val m = msg(q, me)
            val liked = if (me.id in m.likes) { m.likes.remove(me.id); false } else m.likes.add(me.id)
            mapOf("liked" to liked, "likes" to m.likes.size)
        }
        on("DELETE", "/api/chat/messages/{id}") { q -> deleteMessage(q.store, q.me(), q.id(), q.base); mapOf("message" to "پیام حذف شد") }
        on("PATCH", "/api/chat/messages/{id}") { q ->
            val m = editMessage(q.store, q.me(), q.id(), q.body.str("message"), q.base)
            mapOf("id" to m.id, "message" to m.text, "edited_at" to m.editedAt?.let(::fmt))
        }
        on("POST", "/api/chat/messages/{id}/report") { q ->
            val me = q.me(); val m = msg(q, me)
            if (m.senderId == me.id) fail(400, "نمی‌توانید پیام خودتان را گزارش کنید")
            q.store.reports += mapOf("message_id" to m.id, "by" to me.id, "reason" to (q.body.text("reason") ?: "spam"), "at" to fmt(now()))
            mapOf("message" to "گزارش ثبت شد")
        }
        on("POST", "/api/chat/block/{userId}") { q ->
            val me = q.me(); val other = q.store.user(q.id("userId"))
            if (other.id == me.id) fail(400, "نمی‌توانید خودتان را مسدود کنید")
            val blocked = if (other.id in me.blocked) { me.blocked.remove(other.id); false } else me.blocked.add(other.id)
            mapOf("blocked" to blocked)
        }
        on("GET", "/api/chat/link-preview") { q -> Bare(mapOf("success" to true, "preview" to StubWeb.preview(q, q.q("url").orEmpty()))) }

        // ---------- map ----------
        on("GET", "/api/map/users") { q -> mapUsers(q) }

        // ---------- support ----------
        on("GET", "/api/support/tickets") { q ->
            val me = q.me(); val status = q.q("status")
            mapOf("tickets" to q.store.tickets.values.filter { it.userId == me.id && (status == null || it.status == status) }
                .sortedByDescending { it.updatedAt }.map { q.store.ticketJson(it) })
        }
        on("POST", "/api/support/tickets") { q ->
            val me = q.me(); val b = q.body; val s = q.store
            val subject = b.text("subject") ?: fail(422, "موضوع تیکت را وارد کنید")
            val text = b.text("message") ?: fail(422, "متن تیکت را وارد کنید")
            val t = Ticket(s.nextId(), me.id, subject, b.text("category"), b.text("priority") ?: "medium")
            s.tickets[t.id] = t
            addTicketReply(s, t.id, me.id, text)
            mapOf("message" to "تیکت ثبت شد", "ticket" to s.ticketJson(t))
        }
        on("GET", "/api/support/tickets/{id}") { q ->
            val t = ticket(q)
            mapOf("ticket" to q.store.ticketJson(t), "replies" to t.replies)
        }
        on("POST", "/api/support/tickets/{id}/replies") { q ->
            val t = ticket(q)
            if (t.status == "closed") fail(400, "این تیکت بسته شده است")
            addTicketReply(q.store, t.id, t.userId, q.body.text("message") ?: q.body.text("text") ?: fail(422, "متن پاسخ را وارد کنید"))
            mapOf("message" to "پاسخ ثبت شد")
        }
        on("POST", "/api/support/tickets/{id}/status") { q ->
            val t = ticket(q)
            val status = q.body.text("status")?.takeIf { it == "open" || it == "closed" } ?: fail(422, "وضعیت نامعتبر است")
            t.status = status; t.updatedAt = now()
            mapOf("message" to if (status == "closed") "تیکت بسته شد" else "تیکت باز شد")
        }

        // ---------- notifications ----------
        on("GET", "/api/notifications") { q -> inbox(q.store, q.me(), q.qInt("offset", 0), q.qInt("limit", 15)) }
        on("POST", "/api/notifications/read-all") { q -> val me = q.me(); q.store.notices.filter { it.userId == me.id }.forEach { it.read = true }; inbox(q.store, me, 0, 15) }
        on("POST", "/api/notifications/{id}/read") { q ->
            val me = q.me()
            (q.store.notices.firstOrNull { it.id == q.id() && it.userId == me.id } ?: fail(404, "اعلان پیدا نشد")).read = true
            inbox(q.store, me, 0, 15)
        }

        // ---------- terms, feedback, referral ----------
        on("GET", "/api/terms") { q ->
            val s = q.store; val u = q.viewer
            LinkedHashMap<String, Any?>().apply {
                (plain(s.terms) as Map<*, *>).forEach { (k, v) -> put(k.toString(), v) }
                put("enabled", true); put("needs_accept", u?.let { it.termsAccepted < s.termsVersion }); put("accepted_version", u?.termsAccepted)
            }
        }
        on("POST", "/api/terms/accept") { q ->
            val me = q.me(); val s = q.store
            val v = q.body.long("version")?.toInt() ?: s.termsVersion
            if (v != s.termsVersion || q.body.bool("accept") == false) fail(400, s.terms.str("must_agree_message") ?: "terms_required")
            me.termsAccepted = v
            mapOf("message" to "موافقت شما ثبت شد")
        }
        on("POST", "/api/feedback") { q ->
            val me = q.me()
            val text = q.body.text("message") ?: fail(422, "متن بازخورد را وارد کنید")
            q.store.feedback += mapOf("user_id" to me.id, "type" to q.body.text("feedback_type"), "subject" to q.body.text("subject"),
                "message" to text, "rating" to q.body.long("rating"), "at" to fmt(now()))
            mapOf("message" to "بازخورد شما ثبت شد؛ سپاسگزاریم")
        }
        on("GET", "/api/referral") { q -> referral(q) }
        on("POST", "/api/referral/claim") { q ->
            val me = q.me(); val s = q.store
            val code = q.body.text("code") ?: fail(422, "کد معرف را وارد کنید")
            val ref = s.users.values.firstOrNull { !it.deleted && it.referralCode.equals(code, true) } ?: fail(404, "کد معرف نامعتبر است")
            if (ref.id == me.id) fail(400, "نمی‌توانید کد خودتان را وارد کنید")
            if (me.referredBy != null) fail(409, "کد معرف قبلاً ثبت شده است")
            if (ref.referredBy == me.id) fail(400, "این کد معرف قابل قبول نیست")
            val pts = s.setting("referral_points")
            me.referredBy = ref.id; me.referralAward = pts
            s.credit(ref, pts, "referral")
            s.notify(ref.id, "referral", "${me.name} با کد شما عضو شد", "$pts امتیاز به کیف شما اضافه شد", "user", me.id, me.id)
            mapOf("message" to "کد معرف ثبت شد")
        }
    }

    // ---------------------------------------------------------------------------------------------

    private fun phone(raw: String?): String =
        normPhone(raw).takeIf { Regex("^09\\d{9}$").matches(it) } ?: fail(422, "شماره موبایل معتبر نیست")

    private fun authUser(s: Store, u: User) = linkedMapOf("id" to u.id, "display_name" to u.displayName, "username" to u.username,
        "phone" to u.phone, "needs_terms" to (u.termsAccepted < s.termsVersion), "is_verified" to u.verified)

    private fun account(s: Store, u: User, base: String) = linkedMapOf("message" to null, "id" to u.id, "username" to u.username,
        "email" to u.email, "display_name" to u.displayName, "phone" to u.phone, "avatar_url" to s.abs(base, u.avatarUrl),
        "registered_at" to fmt(u.registeredAt), "account" to null)

    private fun wallet(s: Store, u: User): Map<String, Any?> {
        val mine = s.liveCards().filter { it.userId == u.id }
        return linkedMapOf("message" to null, "claimed" to 0, "credits" to u.credits, "credits_from_likes" to u.fromLikes,
            "credits_lost_from_dislikes" to u.lostDislikes, "pending_likes_credits" to u.pendingLikes,
            "pending_dislikes_credits" to u.pendingDislikes, "pending_net" to (u.pendingLikes - u.pendingDislikes),
            "is_vip" to s.isVip(u), "vip_min_credits" to s.setting("vip_min_credits"), "feed_card_cost" to s.setting("feed_card_cost"),
            "total_cards" to mine.size, "feed_cards" to mine.count { it.inFeed },
            "total_likes" to mine.sumOf { c -> c.likes.values.count { it == "like" } },
            "total_dislikes" to mine.sumOf { c -> c.likes.values.count { it == "dislike" } },
            "total_ratings" to mine.sumOf { it.ratings.size }, "ratings_total" to mine.sumOf { c -> c.ratings.sumOf { it.second } },
            "estimated_feed_credits_spent" to u.feedSpent)
    }

    private fun dashboard(s: Store, u: User): Map<String, Any?> {
        val mine = s.liveCards().filter { it.userId == u.id }
        val ratings = mine.flatMap { it.ratings }
        return linkedMapOf("total_cards" to mine.size, "feed_cards" to mine.count { it.inFeed },
            "total_likes" to mine.sumOf { c -> c.likes.values.count { it == "like" } },
            "total_dislikes" to mine.sumOf { c -> c.likes.values.count { it == "dislike" } }, "total_ratings" to ratings.size,
            "rating_average" to if (ratings.isEmpty()) 0.0 else ratings.sumOf { it.second }.toDouble() / ratings.size,
            "total_views" to mine.sumOf { it.views }, "followers_count" to s.followers(u.id).size, "following_count" to u.following.size,
            "credits" to u.credits, "pending_net" to (u.pendingLikes - u.pendingDislikes),
            "referrals_count" to s.users.values.count { it.referredBy == u.id && !it.deleted },
            "unread_messages" to s.convs.values.filter { it.has(u.id) }.sumOf { c -> visibleMsgs(s, c, u.id).count { it.senderId != u.id && it.readAt == null } })
    }

    fun saveUpload(q: Req): Map<String, Any?> {
        val f = q.files.firstOrNull() ?: fail(422, "فایلی ارسال نشد")
        if (f.bytes.isEmpty()) fail(422, "فایل خالی است")
        val key = "${q.store.nextId()}-" + f.name.replace(Regex("[^A-Za-z0-9._-]"), "_").takeLast(60).ifEmpty { "file" }
        q.store.uploads[key] = f.type to f.bytes
        return linkedMapOf("url" to "${q.base}/media/uploads/$key", "name" to f.name, "size" to f.bytes.size.toLong())
    }

    // ---------- profile ----------
    private fun slugCheck(s: Store, raw: String, me: User?): Map<String, Any?> {
        val slug = raw.trim().trimStart('@').lowercase()
        val owner = s.slugOwner(slug)
        val reason = when {
            !Regex("^[a-z0-9][a-z0-9_.-]{2,29}$").matches(slug) -> "invalid"
            slug in RESERVED -> "reserved"
            owner != null && owner.id != me?.id -> "taken"
            else -> null
        }
        return linkedMapOf("available" to (reason == null), "slug" to slug, "reason" to reason)
    }

    private fun updateProfile(q: Req): Map<String, Any?> {
        val me = q.me(); val s = q.store; val b = q.body
        if (me.termsAccepted < s.termsVersion) fail(403, "terms_required: " + (s.terms.str("gate_profile") ?: "شرایط و مقررات را بپذیرید"))
        b.text("profile_slug")?.let { val check = slugCheck(s, it, me); if (check["available"] != true) fail(409, "نشانی صفحه قابل استفاده نیست (${check["reason"]})") }
        for (k in User.PROFILE_KEYS) if (b.has(k)) me.profile[k] = when (k) {
            "latitude", "longitude" -> b.double(k)
            "default_category_id", "default_subcategory_id" -> b.long(k)?.takeIf { it > 0 }
            "default_feed_enabled" -> b.bool(k) == true
            "profile_slug" -> b.text(k)?.trimStart('@')?.lowercase()
            "profile_image" -> b.text(k)?.removePrefix(q.base)
            else -> b.text(k)
        }
        syncDefaultCard(s, me)
        return linkedMapOf("message" to "صفحه شخصی ذخیره شد", "profile_url" to s.profileUrl(q.base, me), "profile" to s.ownProfileJson(me, q.base))
    }

    /** The profile's own card follows its business fields; made on the first save that names a business. */
    private fun syncDefaultCard(s: Store, u: User) {
        val p = u.profile
        val name = p["business_name"] as String? ?: return
        val c = s.liveCards().firstOrNull { it.userId == u.id && it.isDefault } ?: CardRec(s.nextId(), u.id).also {
            it.isDefault = true; it.image = "/media/seed/card-${it.id}.png"; s.cards[it.id] = it
            if (p["default_feed_enabled"] == true) { it.requestedFeed = true; it.feedUntil = now() + s.setting("feed_days") * DAY }
        }
        c.name = name; c.description = p["business_description"] as String?; c.phone = p["phone"] as String? ?: u.phone
        c.address = p["address"] as String?; c.lat = p["latitude"] as Double?; c.lon = p["longitude"] as Double?
        c.categoryId = p["default_category_id"] as Long?; c.subcategoryId = p["default_subcategory_id"] as Long?
        StubWeb.nearest(s, c.lat, c.lon)?.let { c.city = it.city; c.province = it.province }
    }

    private fun follows(q: Req, users: List<User>): Map<String, Any?> {
        val offset = max(0, q.qInt("offset", 0)); val limit = q.qInt("limit", 20).coerceIn(1, 100)
        return mapOf("users" to users.drop(offset).take(limit).map { u ->
            linkedMapOf("user_id" to u.id, "display_name" to u.name, "username" to u.username, "profile_image" to q.store.abs(q.base, u.avatarUrl),
                "profile_slug" to u.profile["profile_slug"], "is_verified" to u.verified, "is_following" to (q.viewer?.following?.contains(u.id) == true))
        }, "has_more" to (users.size > offset + limit))
    }

    private fun comment(q: Req, target: String, ownerId: Long, targetId: Long): Map<String, Any?> {
        val me = q.me(); val s = q.store; val b = q.body
        val text = b.text("text") ?: b.text("comment") ?: b.text("message") ?: fail(422, "متن نظر را وارد کنید")
        val parent = b.long("parent_id")?.takeIf { it > 0 }?.let { id ->
            s.comments.firstOrNull { it.id == id && it.target == target && it.targetId == targetId } ?: fail(404, "نظر پیدا نشد")
        }
        if (parent == null) {
            if (me.id == ownerId) fail(400, "نمی‌توانید برای خودتان نظر ثبت کنید")
            if (s.comments.any { it.target == target && it.targetId == targetId && it.parentId == null && it.userId == me.id }) fail(409, "قبلاً نظر داده‌اید")
        }
        val c = Comment(s.nextId(), target, targetId, me.id, text, (b.long("rating")?.toInt() ?: 0).coerceIn(0, 5), parent?.id)
        s.comments += c
        val objType = if (target == "card") "card" else "user"
        if (parent != null) s.notify(parent.userId, "comment_reply", "${me.name} به نظر شما پاسخ داد", text, objType, targetId, me.id)
        if (parent?.userId != ownerId) s.notify(ownerId, "comment", "${me.name} نظر داد", text, objType, targetId, me.id)
        return mapOf("message" to "نظر شما ثبت شد", "status" to "approved")
    }

    // ---------- feed ----------
    private fun listing(q: Req, pool: List<CardRec>, profiles: List<User>? = null): Map<String, Any?> {
        val s = q.store
        val modes = q.q("modes")?.split(',')?.map { it.trim().lowercase() }.orEmpty()
        val lat = q.qDouble("lat"); val lon = q.qDouble("lon") ?: q.qDouble("lng")
        val cat = q.qLong("category_id")?.takeIf { it > 0 }
        val sub = q.qLong("subcategory_id")?.takeIf { it > 0 }?.let { s.subtreeIds(it) }
        val province = q.q("province"); val city = q.q("city")
        var list = pool.filter { c ->
            val o = s.users[c.userId]!!
            (cat == null || c.categoryId == cat) && (sub == null || c.subcategoryId in sub) &&
                (province == null || c.province?.contains(province, true) == true) && (city == null || c.city?.contains(city, true) == true) &&
                ("vip" !in modes || s.isVip(o)) && ("verified" !in modes || o.verified)
        }
        val dist = { c: CardRec -> if (lat != null && lon != null && c.lat != null && c.lon != null) km(lat, lon, c.lat!!, c.lon!!) else Double.MAX_VALUE }
        list = when {
            "distance" in modes && lat != null && lon != null -> list.sortedBy(dist)
            "recent" in modes -> list.sortedByDescending { it.createdAt }
            "liked" in modes -> list.sortedByDescending { c -> c.likes.values.count { it == "like" } }
            else -> list.sortedByDescending { c -> smartScore(s, c) }
        }
        if (q.q("reverse") == "1") list = list.reversed()
        val page = max(1, q.qInt("page", 1)); val per = q.qInt("per_page", 20).coerceIn(1, 100)
        return linkedMapOf("cards" to list.drop((page - 1) * per).take(per).map { s.cardJson(it, q.viewer, q.base, lat, lon) },
            "profiles" to (if (page == 1) profiles.orEmpty() else emptyList()).take(10).map { u ->
                linkedMapOf("user_id" to u.id, "display_name" to u.name, "business_name" to u.profile["business_name"],
                    "business_description" to u.profile["business_description"], "phone" to (u.profile["phone"] ?: u.phone),
                    "address" to u.profile["address"], "profile_image" to s.abs(q.base, u.profile["profile_image"] as String? ?: u.avatarUrl),
                    "is_verified" to u.verified)
            },
            "page" to page, "per_page" to per, "total" to list.size, "total_pages" to (list.size + per - 1) / per)
    }

    private fun smartScore(s: Store, c: CardRec): Double {
        val o = s.users[c.userId]!!
        val likes = c.likes.values.count { it == "like" } - c.likes.values.count { it == "dislike" }
        val avg = if (c.ratings.isEmpty()) 0.0 else c.ratings.sumOf { it.second }.toDouble() / c.ratings.size
        val fresh = max(0.0, 10.0 - (now() - c.createdAt) / DAY / 3.0)
        return likes * 2 + avg + fresh + (if (s.isVip(o)) 5 else 0) + (if (o.verified) 2 else 0)
    }

    private fun search(q: Req): Map<String, Any?> {
        val s = q.store
        val words = q.q("q").orEmpty().lowercase().split(Regex("\\s+")).filter { it.isNotBlank() }
        val phone = digits(q.q("phone"))
        fun hit(hay: List<Any?>, phones: List<String?>) =
            words.all { w -> hay.any { it?.toString()?.lowercase()?.contains(w) == true } } &&
                (phone.isEmpty() || phones.any { digits(it).contains(phone) })
        val cards = s.liveCards().filter { c ->
            val o = s.users[c.userId]!!
            hit(listOf(c.name, c.description, c.address, c.city, c.province, o.profile["business_name"], o.displayName,
                o.profile["job_title"], s.nodeName(c.categoryId), s.nodeName(c.subcategoryId)), listOf(c.phone, o.phone, o.profile["phone"] as String?))
        }
        val profiles = if (words.isEmpty() && phone.isEmpty()) emptyList() else s.users.values.filter { u ->
            !u.deleted && (u.profile["business_name"] != null || words.isNotEmpty()) &&
                hit(listOf(u.displayName, u.username, u.profile["business_name"], u.profile["business_description"], u.profile["job_title"],
                    u.profile["profile_slug"]), listOf(u.phone, u.profile["phone"] as String?))
        }
        return listing(q, cards, profiles)
    }

    // ---------- cards ----------
    private fun ownCard(q: Req): Pair<User, CardRec> {
        val me = q.me(); val c = q.store.card(q.id())
        if (c.userId != me.id) fail(403, "این کارت متعلق به شما نیست")
        return me to c
    }

    /**
     * The designer's save: a new card of the caller's, or an update of their own ([existing]); form or JSON fields,
     * an attached file becomes the card's image. Asking for the feed charges it as the feed toggle does.
     */
    private fun saveCard(q: Req, existing: CardRec?): Map<String, Any?> {
        val me = q.me(); val s = q.store; val b = q.body
        if (me.termsAccepted < s.termsVersion) fail(403, "terms_required: " + (s.terms.str("gate_designer") ?: "شرایط و مقررات را بپذیرید"))
        val name = b.text("card_name") ?: existing?.name ?: fail(422, "نام کارت را وارد کنید")
        val feed = b.bool("show_in_feed") == true && existing?.inFeed != true
        val cost = s.setting("feed_card_cost")
        if (feed && me.credits < cost) fail(402, "برای نمایش در فید $cost امتیاز لازم است")
        val c = existing ?: CardRec(s.nextId(), me.id).also { it.image = "/media/seed/card-${it.id}.png"; s.cards[it.id] = it }
        c.name = name
        if (b.has("business_name")) c.business = b.text("business_name")
        if (b.has("phone")) c.phone = b.text("phone")
        if (b.has("address")) c.address = b.text("address")
        if (b.has("description")) c.description = b.text("description")
        if (b.has("template")) c.template = b.text("template")
        if (b.has("latitude") && b.has("longitude")) { c.lat = b.double("latitude"); c.lon = b.double("longitude") }
        StubWeb.nearest(s, c.lat, c.lon)?.let { c.city = it.city; c.province = it.province }
        if (q.files.isNotEmpty()) c.image = saveUpload(q)["url"].toString().removePrefix(q.base)
        if (feed) {
            s.credit(me, -cost, "feed_card"); me.feedSpent += cost
            c.feedUntil = now() + s.setting("feed_days") * DAY; c.requestedFeed = true
        }
        return linkedMapOf("message" to if (existing == null) "کارت ساخته شد" else "کارت ذخیره شد", "card" to s.cardJson(c, me, q.base))
    }

    private fun remainingDays(c: CardRec) = if (c.inFeed) ceil((c.feedUntil - now()).toDouble() / DAY).toInt() else null

    private fun feedRefund(s: Store, c: CardRec) = (remainingDays(c) ?: 0) * s.setting("feed_card_cost") / s.setting("feed_days")

    private fun myCard(q: Req, c: CardRec): Map<String, Any?> {
        val j = q.store.cardJson(c, q.me(), q.base)
        return linkedMapOf("id" to c.id, "card_name" to c.name, "card_image" to j["card_image"], "phone" to c.phone, "address" to c.address,
            "city" to c.city, "province" to c.province, "description" to c.description, "show_in_feed" to c.inFeed,
            "requested_show_in_feed" to c.requestedFeed, "pending_reason" to null, "moderation_status" to "approved",
            "likes_count" to j["likes_count"], "dislikes_count" to j["dislikes_count"], "ratings_count" to j["ratings_count"],
            "ratings_total" to j["ratings_total"], "rating_average" to j["rating_average"], "feed_remaining_days" to remainingDays(c),
            "url" to j["url"], "created_at" to fmt(c.createdAt), "is_verified" to j["is_verified"], "is_default" to c.isDefault,
            // A print file is offered for every card; "low" when the owner can't pay for it yet.
            "print_status" to when { c.printPaid -> "paid"; q.me().credits < q.store.setting("print_card_cost") -> "low"; else -> "ready" },
            "print_paid" to c.printPaid)
    }

    private fun toggleFeed(q: Req): Map<String, Any?> {
        val (me, c) = ownCard(q); val s = q.store
        val cost = s.setting("feed_card_cost")
        val show = q.body.bool("show") ?: !c.inFeed
        val out = linkedMapOf<String, Any?>("message" to null, "show_in_feed" to show, "remaining_credits" to 0, "refunded_credits" to 0,
            "deducted_credits" to 0, "used_credits" to 0, "feed_remaining_days" to null)
        if (show && !c.inFeed) {
            if (me.credits < cost) fail(402, "برای نمایش در فید $cost امتیاز لازم است")
            s.credit(me, -cost, "feed_card"); me.feedSpent += cost
            c.feedUntil = now() + s.setting("feed_days") * DAY; c.requestedFeed = true
            out["message"] = "کارت در فید نمایش داده می‌شود"; out["deducted_credits"] = cost; out["used_credits"] = cost
        } else if (!show && c.inFeed) {
            val refund = feedRefund(s, c)
            if (refund > 0) s.credit(me, refund, "feed_refund")
            c.feedUntil = 0; c.requestedFeed = false
            out["message"] = "کارت از فید برداشته شد"; out["refunded_credits"] = refund
        } else out["message"] = if (show) "کارت از قبل در فید است" else "کارت در فید نیست"
        out["remaining_credits"] = me.credits; out["feed_remaining_days"] = remainingDays(c)
        return out
    }

    private fun like(q: Req): Map<String, Any?> {
        val me = q.me(); val s = q.store; val c = s.card(q.id())
        val type = q.q("type")?.takeIf { it == "like" || it == "dislike" } ?: fail(422, "نوع واکنش نامعتبر است")
        if (c.userId == me.id) fail(400, "نمی‌توانید به کارت خودتان واکنش دهید")
        val owner = s.users[c.userId]!!
        val prev = c.likes.remove(me.id)
        when (prev) { "like" -> owner.pendingLikes = max(0, owner.pendingLikes - 1); "dislike" -> owner.pendingDislikes = max(0, owner.pendingDislikes - 1) }
        if (prev != type) {
            c.likes[me.id] = type
            if (type == "like") owner.pendingLikes++ else owner.pendingDislikes++
            s.notify(owner.id, type, if (type == "like") "${me.name} کارت «${c.name}» را پسندید" else "${me.name} کارت «${c.name}» را نپسندید",
                null, "card", c.id, me.id)
        }
        return linkedMapOf("likes_count" to c.likes.values.count { it == "like" }, "dislikes_count" to c.likes.values.count { it == "dislike" },
            "like_type" to c.likes[me.id])
    }

    private fun rate(q: Req): Map<String, Any?> {
        val me = q.me(); val s = q.store; val c = s.card(q.id())
        val pts = q.body.long("points")?.toInt()?.takeIf { it >= 1 } ?: fail(422, "مقدار امتیاز را وارد کنید")
        if (c.userId == me.id) fail(400, "نمی‌توانید به کارت خودتان امتیاز دهید")
        if (me.credits < pts) fail(402, "امتیاز کافی ندارید (موجودی: ${me.credits})")
        val owner = s.users[c.userId]!!
        s.credit(me, -pts, "rate_card"); s.credit(owner, pts, "card_rated")
        c.ratings += me.id to pts
        s.notify(owner.id, "card_rate", "${me.name} به کارت «${c.name}» $pts امتیاز داد", null, "card", c.id, me.id)
        val total = c.ratings.sumOf { it.second }
        return linkedMapOf("message" to "$pts امتیاز ثبت شد", "points" to pts, "ratings_count" to c.ratings.map { it.first }.toSet().size,
            "ratings_total" to c.ratings.size, "total_score" to total, "rating_average" to total.toDouble() / c.ratings.size, "credits" to me.credits)
    }

    // ---------- chat ----------
    private fun conv(q: Req, me: User): Conv = q.store.convs[q.id()]?.takeIf { it.has(me.id) } ?: fail(404, "گفتگو پیدا نشد")

    private fun msg(q: Req, me: User): Msg {
        val m = q.store.msgs[q.id()]?.takeIf { !it.deleted } ?: fail(404, "پیام پیدا نشد")
        if (q.store.convs[m.convId]?.has(me.id) != true) fail(404, "پیام پیدا نشد")
        return m
    }

    fun visibleMsgs(s: Store, c: Conv, uid: Long): List<Msg> {
        val from = c.hiddenUpTo[uid] ?: 0L
        return s.msgs.values.filter { it.convId == c.id && !it.deleted && it.id > from }
    }

    fun preview(m: Msg): String = m.text?.takeIf { it.isNotBlank() } ?: when (m.type) { "voice" -> "پیام صوتی"; "file" -> "فایل ضمیمه"; else -> "پیام تصویری" }

    private fun messages(q: Req): Map<String, Any?> {
        val me = q.me(); val s = q.store; val c = conv(q, me)
        var list = visibleMsgs(s, c, me.id).sortedBy { it.id }
        q.qInt("window_days", 0).takeIf { it > 0 }?.let { d -> list = list.filter { it.createdAt >= now() - d * DAY } }
        val per = q.qInt("per_page", 50).coerceIn(1, 200)
        val after = q.qLong("after_id"); val before = q.qLong("before_id")
        val (page, more) = if (after != null) {
            val newer = list.filter { it.id > after }
            newer.take(per) to (newer.size > per)
        } else {
            val older = if (before != null) list.filter { it.id < before } else list
            val skip = (max(1, q.qInt("page", 1)) - 1) * per
            val end = max(0, older.size - skip)
            older.subList(max(0, end - per), end) to (end - per > 0)
        }
        page.filter { it.senderId != me.id && it.deliveredAt == null }.forEach { it.deliveredAt = now() }
        return linkedMapOf("messages" to page.map { s.msgJson(it, me.id, q.base) }, "has_more" to more)
    }

    /** Stores a message and tells both sides over Socket.IO; used by REST and by the socket's message:send. */
    fun sendMessage(s: Store, me: User, convId: Long, b: Body, base: String): Msg {
        val c = s.convs[convId]?.takeIf { it.has(me.id) } ?: fail(404, "گفتگو پیدا نشد")
        val other = s.users[c.other(me.id)]!!
        if (other.deleted) fail(410, "این کاربر دیگر در دسترس نیست")
        if (other.id in me.blocked || me.id in other.blocked) fail(403, "امکان ارسال پیام در این گفتگو وجود ندارد")
        val text = b.str("message")?.trim().orEmpty()
        val att = b.text("attachment_url")
        if (text.isEmpty() && att == null) fail(422, "پیام خالی است")
        val m = Msg(s.nextId(), c.id, me.id).apply {
            this.text = text.ifEmpty { null }; type = b.text("message_type") ?: "text"
            attachment = att?.removePrefix(base); duration = b.long("media_duration")?.toInt()?.takeIf { it > 0 }
            replyTo = b.long("reply_to_message_id")?.takeIf { s.msgs[it]?.convId == c.id }
        }
        s.msgs[m.id] = m
        s.notify(other.id, "message", "پیام جدید از ${me.name}", preview(m), "conversation", c.id, me.id)
        StubSocket.newMessage(s, m, base)
        return m
    }

    fun editMessage(s: Store, me: User, id: Long, text: String?, base: String): Msg {
        val m = s.msgs[id]?.takeIf { !it.deleted && s.convs[it.convId]?.has(me.id) == true } ?: fail(404, "پیام پیدا نشد")
        if (m.senderId != me.id) fail(403, "فقط پیام‌های خودتان را می‌توانید ویرایش کنید")
        m.text = text?.trim()?.takeIf { it.isNotEmpty() } ?: fail(422, "متن پیام خالی است")
        m.editedAt = now()
        StubSocket.toConversation(m.convId, "message:edited", mapOf("id" to m.id, "conversation_id" to m.convId, "message" to m.text, "edited_at" to fmt(m.editedAt!!)))
        return m
    }

    fun deleteMessage(s: Store, me: User, id: Long, base: String) {
        val m = s.msgs[id]?.takeIf { !it.deleted && s.convs[it.convId]?.has(me.id) == true } ?: fail(404, "پیام پیدا نشد")
        if (m.senderId != me.id) fail(403, "فقط پیام‌های خودتان را می‌توانید حذف کنید")
        m.deleted = true
        StubSocket.toConversation(m.convId, "message:deleted", mapOf("id" to m.id, "conversation_id" to m.convId))
    }

    // ---------- map ----------
    private fun mapUsers(q: Req): Map<String, Any?> {
        val s = q.store
        val n = q.qDouble("north"); val so = q.qDouble("south"); val e = q.qDouble("east"); val w = q.qDouble("west")
        fun inBox(lat: Double?, lon: Double?) = lat != null && lon != null &&
            (n == null || so == null || e == null || w == null || (lat in so..n && lon in w..e))
        val limit = q.qInt("limit", 800).coerceIn(1, 5000)
        val all = q.q("all") == "1"
        val cards = s.liveCards().filter { (all || it.inFeed) && inBox(it.lat, it.lon) }.take(limit)
        val users = s.users.values.filter { u ->
            !u.deleted && inBox(u.profile["latitude"] as Double?, u.profile["longitude"] as Double?) && (all || cards.any { it.userId == u.id })
        }.take(limit)
        return linkedMapOf("users" to users.map { u ->
            linkedMapOf("user_id" to u.id, "display_name" to u.name, "business_name" to u.profile["business_name"],
                "profile_image" to s.abs(q.base, u.profile["profile_image"] as String? ?: u.avatarUrl), "profile_slug" to u.profile["profile_slug"],
                "job_title" to u.profile["job_title"], "latitude" to u.profile["latitude"], "longitude" to u.profile["longitude"],
                "is_verified" to u.verified, "is_vip" to s.isVip(u))
        }, "cards" to cards.map { c ->
            linkedMapOf("id" to c.id, "user_id" to c.userId, "card_name" to c.name, "image" to s.abs(q.base, c.image),
                "latitude" to c.lat, "longitude" to c.lon, "city" to c.city, "category_name" to s.nodeName(c.categoryId))
        }, "total" to users.size + cards.size)
    }

    // ---------- support, inbox, referral ----------
    private fun ticket(q: Req): Ticket {
        val me = q.me()
        return q.store.tickets[q.id()]?.takeIf { it.userId == me.id } ?: fail(404, "تیکت پیدا نشد")
    }

    /** A reply by the ticket's owner ([userId]) or, with null, by support staff. */
    fun addTicketReply(s: Store, ticketId: Long, userId: Long?, text: String) {
        val t = s.tickets[ticketId] ?: fail(404, "تیکت پیدا نشد")
        t.replies += linkedMapOf("id" to s.nextId(), "text" to text, "attachment_url" to null, "is_admin" to (userId == null),
            "name" to (userId?.let { s.users[it]?.name } ?: "پشتیبانی"), "created_at" to fmt(now()))
        t.updatedAt = now()
        if (userId == null) {
            t.status = "answered"
            s.notify(t.userId, "ticket_reply", "پاسخ جدید به تیکت «${t.subject}»", text, "ticket", t.id, 0)
        } else if (t.status == "answered") t.status = "open"
    }

    private fun inbox(s: Store, me: User, offset: Int, limit: Int): Map<String, Any?> {
        val mine = s.notices.filter { it.userId == me.id }.sortedByDescending { it.id }
        return mapOf("items" to mine.drop(max(0, offset)).take(limit.coerceIn(1, 100)).map { s.noticeJson(it) }, "unread" to mine.count { !it.read })
    }

    private fun referral(q: Req): Map<String, Any?> {
        val me = q.me(); val s = q.store
        val levels = ArrayList<Pair<User, Int>>()
        var frontier = listOf(me.id)
        for (depth in 1..3) {
            val next = s.users.values.filter { !it.deleted && it.referredBy in frontier }
            levels += next.map { it to depth }
            frontier = next.map { it.id }
        }
        fun item(u: User, depth: Int) = linkedMapOf("user_id" to u.id, "name" to u.name, "image" to s.abs(q.base, u.avatarUrl),
            "points_awarded" to if (depth == 1) u.referralAward else 0, "status" to "completed", "created_at" to fmt(u.registeredAt),
            "depth" to depth, "bought_credits" to 0, "bought_amount" to 0.0, "orders" to 0, "earned_points" to u.fromLikes, "credits" to u.credits)
        fun economy(users: List<User>, referralPoints: Int) = linkedMapOf("bought_credits" to 0, "bought_amount" to 0.0, "orders" to 0,
            "earned_points" to users.sumOf { it.fromLikes }, "credits" to users.sumOf { it.credits }, "referral_points" to referralPoints,
            "direct" to levels.count { it.second == 1 }, "network" to levels.count { it.second > 1 }, "depth" to (levels.maxOfOrNull { it.second } ?: 0))
        val direct = levels.filter { it.second == 1 }
        val earned = direct.sumOf { it.first.referralAward }
        return linkedMapOf("code" to me.referralCode, "referral_url" to "${q.base}/?ref=${me.referralCode}", "total_referrals" to direct.size,
            "completed_referrals" to direct.size, "total_points_earned" to earned, "own" to economy(listOf(me), earned),
            "network" to economy(levels.map { it.first }, 0), "referrals" to direct.map { item(it.first, 1) },
            "network_members" to levels.filter { it.second > 1 }.map { item(it.first, it.second) })
    }
}
