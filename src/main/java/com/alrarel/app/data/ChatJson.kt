/*
 * Converts loosely shaped chat JSON into a JSONObject and a ChatMessage. Incoming arguments are
 * unwrapped by toJson and asJsonObject, which then try unwrapChatPayload. The small opt helpers
 * treat a missing key, JSON null, blanks and non-positive numbers as absent, and toChatMessage
 * relies on them for each field.
 */
package com.alrarel.app.data

import org.json.JSONArray
import org.json.JSONObject

/**
 * Tries the keys in order and returns the first positive value, read as a number or else as
 * numeric text. It returns 0 when no key gives a positive value.
 */
fun JSONObject.optLongAny(vararg keys: String): Long {
    for (key in keys) {
        if (!has(key) || isNull(key)) continue
        optLong(key, 0L).takeIf { it > 0L }?.let { return it }
        // This is a fallback for values that the numeric read did not turn into a positive long.
        optString(key).toLongOrNull()?.takeIf { it > 0L }?.let { return it }
    }
    return 0L
}

/** Reads the first argument as a [JSONObject]; accepts [JSONObject], [Map], [String] or nested arrays/lists. */
internal fun Array<Any?>.toJson(): JSONObject? {
    val raw = firstOrNull() ?: return null
    return raw.asJsonObject()
}

/**
 * Strings that fail to parse give null. For arrays and lists, only the first element is used, and
 * this applies recursively.
 */
private fun Any?.asJsonObject(): JSONObject? = when (this) {
    null -> null
    is JSONObject -> unwrapChatPayload()
    is String -> runCatching { JSONObject(this).unwrapChatPayload() }.getOrNull()
    is Map<*, *> -> JSONObject().also { out ->
        for ((k, v) in this) {
            // Null keys are dropped and null values become JSONObject.NULL, so the key is still
            // present.
            if (k != null) out.put(k.toString(), v ?: JSONObject.NULL)
        }
    }.unwrapChatPayload()
    is JSONArray -> if (length() > 0) get(0).asJsonObject() else null
    is List<*> -> firstOrNull().asJsonObject()
    is Array<*> -> firstOrNull().asJsonObject()
    else -> null
}

/**
 * Returns the nested `data`, `payload` or `message` object when the top level has no positive `id`
 * but that nested object does; otherwise returns this object.
 */
fun JSONObject.unwrapChatPayload(): JSONObject {
    if (optLongAny("id") > 0L) return this
    // The keys are checked in this order, and the first nested object with a positive id wins.
    for (key in arrayOf("data", "payload", "message")) {
        optJSONObject(key)?.takeIf { it.optLongAny("id") > 0L }?.let { return it }
    }
    return this
}

/**
 * This is true for boolean true, any nonzero int, "1", or "true" in any case.
 */
fun JSONObject.optTruthy(key: String): Boolean {
    if (!has(key) || isNull(key)) return false
    if (optBoolean(key)) return true
    if (optInt(key, 0) != 0) return true
    val s = optString(key)
    return s == "1" || s.equals("true", ignoreCase = true)
}

/**
 * This returns null for a missing key, JSON null, blank text, or the literal text "null".
 */
fun JSONObject.optBlank(key: String): String? {
    if (!has(key) || isNull(key)) return null
    val s = optString(key)
    return s.takeIf { it.isNotBlank() && it != "null" }
}

/**
 * Zero and negative values count as absent, so they become null.
 */
fun JSONObject.optLongOrNull(key: String): Long? {
    if (!has(key) || isNull(key)) return null
    return optLong(key, 0L).takeIf { it > 0 }
}

/**
 * Missing ids become 0, message_type defaults to "text", and a media_duration of 0 or less becomes
 * null.
 */
fun JSONObject.toChatMessage(): ChatMessage = ChatMessage(
    id = optLongAny("id"),
    conversationId = optLongAny("conversation_id", "conversationId"),
    senderId = optLongAny("sender_id", "senderId"),
    message = optBlank("message"),
    messageType = optString("message_type", "text"),
    attachmentUrl = optBlank("attachment_url"),
    mediaDuration = optInt("media_duration").takeIf { it > 0 },
    createdAt = optBlank("created_at"),
    isRead = optBoolean("is_read"),
    readAt = optBlank("read_at"),
    deliveredAt = optBlank("delivered_at"),
    editedAt = optBlank("edited_at"),
    replyToMessageId = optLongOrNull("reply_to_message_id"),
    replyText = optBlank("reply_text"),
    replySenderId = optLongOrNull("reply_sender_id"),
    likeCount = optInt("like_count"),
    liked = optBoolean("liked"),
)

/**
 * Non-blank text comes first, then the voice and file types. After that, any attachment gets the
 * image label and anything else gets a generic label.
 */
fun ChatMessage.previewText(): String = when {
    !message.isNullOrBlank() -> message
    messageType == "voice" -> "🎤 پیام صوتی"
    messageType == "file" -> "فایل ضمیمه"
    !attachmentUrl.isNullOrBlank() -> "پیام تصویری"
    else -> "پیام"
}
