/*
 * Shared helpers for the HTTP layer: they build backend and site URLs, turn failures into
 * user-facing text and reshape card and profile models. backendUrl is used by the API_BASE and
 * TILE_URL getters. apiMessage picks the first matching failure class and otherwise reads the
 * server's message field.
 */
package com.alrarel.app.data

import com.google.gson.JsonParser
import retrofit2.HttpException
import retrofit2.Response

/**
 * One setting points every backend host at another server (a local stand-in): the JVM system
 * property `alrarel.backend`, e.g. `http://localhost:8080`. Without it each URL stays as given;
 * with it the URL's scheme and host become that base followed by [prefix].
 */
fun backendUrl(url: String, prefix: String = ""): String {
    val base = System.getProperty("alrarel.backend")?.trim()?.trimEnd('/')
    if (base.isNullOrEmpty()) return url
    return url.replaceFirst(Regex("^https?://[^/?#]+"), base + prefix)
}

/**
 * A getter rather than a stored value, so the system property is read again on each access.
 */
val API_BASE: String get() = backendUrl("https://sub.backend-host.example/")
const val SITE_HOME = "https://www.storefront-site.example"
val TILE_URL: String get() = backendUrl("https://map.backend-host.example/tiles/{z}/{x}/{y}.png", "/map")

/**
 * Non-2xx responses give null, the same as a successful response with an empty body.
 */
fun <T> Response<T>.okOrNull(): T? = if (isSuccessful) body() else null

/**
 * True when the text has either of two fixed Persian phrases or the token terms_required; null is
 * treated as empty and gives false.
 */
fun isTermsGateText(text: String?): Boolean {
    val message = text.orEmpty()
    return message.contains("شرایط و مقررات") ||
        message.contains("قوانین و مقررات") ||
        message.contains("terms_required")
}

/**
 * The order matters: the offline, timeout and unreachable checks run before any HTTP handling. A
 * 4xx with no message field falls through to the exception's own message.
 */
fun Throwable.apiMessage(fallback: String): String {
    if (isOfflineFailure(this)) return "اتصال اینترنت برقرار نیست. اینترنت گوشی را روشن کنید و دوباره تلاش کنید."
    if (isTimeoutFailure(this)) return "پاسخ سرور دیر رسید. اتصال را بررسی کنید و دوباره تلاش کنید."
    if (isUnreachableFailure(this)) return "ارتباط با سرور برقرار نشد. اتصال اینترنت را بررسی کنید."
    if (this is HttpException) {
        // string() reads the error body through to its end.
        val body = response()?.errorBody()?.string().orEmpty()
        // Pull the "message" field out of the error body and unescape it.
        val message = Regex("\"message\"\\s*:\\s*\"((?:\\\\.|[^\"\\\\])*)\"")
            .find(body)
            ?.groupValues
            ?.getOrNull(1)
            ?.let { raw -> runCatching { JsonParser.parseString("\"$raw\"").asString }.getOrDefault(raw) }
        if (!message.isNullOrBlank()) return message
        if (code() in 500..599) return "سرور موقتاً پاسخ نداد. کمی بعد دوباره تلاش کنید."
    }
    // A blank or missing message gives fallback; a message that looksTechnical reports is replaced
    // by the generic connection text.
    return message?.takeIf { it.isNotBlank() }?.let {
        if (looksTechnical(this)) "ارتباط با سرور برقرار نشد. اتصال اینترنت را بررسی کنید." else it
    } ?: fallback
}

fun Card.withLike(result: LikeResult): Card = copy(
    likesCount = result.likesCount,
    dislikesCount = result.dislikesCount,
    likeType = result.likeType,
)

fun Card.shareUrl(): String = "https://www.storefront-site.example/card/$id/"

/**
 * The url is built in the same form that shareUrl produces.
 */
fun MyCard.toCard(ownerId: Long): Card = Card(
    id = id,
    userId = ownerId,
    cardName = cardName,
    cardImage = cardImage,
    phone = phone,
    address = address,
    description = description,
    likesCount = likesCount,
    ratingsCount = ratingsCount,
    ratingsTotal = ratingsTotal,
    ratingAverage = ratingAverage,
    city = city,
    province = province,
    dislikesCount = dislikesCount,
    url = "https://www.storefront-site.example/card/${id}/",
)

fun siteProfileUrl(slug: String?, userId: Long): String {
    // Whitespace and leading @ are stripped, so " @shop" gives /@shop; a blank slug falls back to
    // a query with the user id.
    val cleanSlug = slug.orEmpty().trim().trimStart('@')
    return if (cleanSlug.isNotBlank()) "https://www.storefront-site.example/@$cleanSlug" else "https://www.storefront-site.example/?vcardi_user=$userId"
}

fun BusinessProfile.shareUrl(): String {
    val slug = profileSlug.orEmpty().trim().trimStart('@')
    if (slug.isNotBlank()) return "https://www.storefront-site.example/@$slug"
    // A stored profileUrl is used only when it is already in the /@ form.
    return profileUrl?.takeIf { it.contains("/@") } ?: siteProfileUrl(null, userId)
}

fun MyCard.shareUrl(): String = "https://www.storefront-site.example/card/$id/"

fun Card.commentList(): List<PublicComment> = comments.orEmpty()

fun BusinessProfile.commentList(): List<PublicComment> = comments.orEmpty()
