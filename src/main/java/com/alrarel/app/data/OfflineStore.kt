/*
 * Caches app data as JSON files under the app's files directory, in one subdirectory per session
 * user id. Each public read and write pair maps a kind of data to a fixed file name or one built
 * from a key. Reads return an empty list or null when the file is missing or cannot be parsed, and
 * writes ignore failures. Every file access shares one lock. List writers also store single cards,
 * so readCard can later find them.
 */
package com.alrarel.app.data

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.File

class OfflineStore(
    context: Context,
    private val session: Session,
) {
    private val root = File(context.filesDir, "offline")
    private val gson = Gson()
    private val lock = Any()

    private fun dir(): File {
        // A user id that is not positive falls back to 0. The directory is resolved on every
        // access, so a change of session user redirects later reads and writes.
        val uid = session.userId.takeIf { it > 0 } ?: 0L
        return File(root, uid.toString()).apply { mkdirs() }
    }

    private fun file(name: String): File = File(dir(), name)

    /**
     * The reified T lets the TypeToken capture the full generic type, such as List<Card>. Any read
     * or parse error becomes null.
     */
    private inline fun <reified T> readJson(name: String): T? = synchronized(lock) {
        val f = file(name)
        if (!f.exists()) return null
        runCatching {
            gson.fromJson<T>(f.readText(), object : TypeToken<T>() {}.type)
        }.getOrNull()
    }

    private fun writeJson(name: String, value: Any?) = synchronized(lock) {
        // runCatching discards write errors, and callers ignore the returned Result.
        runCatching { file(name).writeText(gson.toJson(value)) }
    }

    fun readFeed(key: String): List<Card> =
        readJson<List<Card>>("feed-${safe(key)}.json") ?: emptyList()

    fun writeFeed(key: String, cards: List<Card>) {
        // The list file keeps the first 80 cards, but only the first 40 are also stored one by
        // one.
        writeJson("feed-${safe(key)}.json", cards.take(80))
        cards.take(40).forEach { writeCard(it) }
    }

    fun readCategories(): List<Category> =
        readJson<List<Category>>("categories.json") ?: emptyList()

    fun writeCategories(items: List<Category>) {
        // An empty list is never written, so the previously cached categories remain.
        if (items.isNotEmpty()) writeJson("categories.json", items)
    }

    fun readJobs(key: String): List<Card> =
        readJson<List<Card>>("jobs-${safe(key)}.json") ?: emptyList()

    fun writeJobs(key: String, cards: List<Card>) {
        writeJson("jobs-${safe(key)}.json", cards.take(80))
        cards.take(40).forEach { writeCard(it) }
    }

    fun readConversations(): List<Conversation> =
        readJson<List<Conversation>>("conversations.json") ?: emptyList()

    fun writeConversations(items: List<Conversation>) {
        writeJson("conversations.json", items.take(200))
    }

    fun readMessages(conversationId: Long): List<ChatMessage> {
        if (conversationId <= 0) return emptyList()
        return (readJson<List<ChatMessage>>("chat-$conversationId.json") ?: emptyList())
            .sortedBy { it.id }
    }

    fun writeMessages(conversationId: Long, items: List<ChatMessage>) {
        if (conversationId <= 0) return
        // Drops ids of 0 or less and keeps the first copy of each duplicate id. It then keeps the
        // 250 highest ids, so ids 1..300 leave 51..300.
        val sorted = items
            .filter { it.id > 0 }
            .distinctBy { it.id }
            .sortedBy { it.id }
            .takeLast(250)
        writeJson("chat-$conversationId.json", sorted)
    }

    // The lock is held from the read to the write, so a concurrent merge is not overwritten.
    fun mergeMessages(conversationId: Long, incoming: List<ChatMessage>): List<ChatMessage> = synchronized(lock) {
        // The nested readJson and writeJson calls lock the same object again, which works because
        // synchronized is reentrant.
        val merged = mergeChat(readMessages(conversationId), incoming)
        writeMessages(conversationId, merged)
        merged
    }

    fun putMessage(msg: ChatMessage) {
        if (msg.id <= 0 || msg.conversationId <= 0) return
        mergeMessages(msg.conversationId, listOf(msg))
        val list = readConversations().toMutableList()
        val idx = list.indexOfFirst { it.id == msg.conversationId }
        // Only a conversation already in the cache is updated. A message for an unknown
        // conversation leaves the list as it is.
        if (idx >= 0) {
            list[idx] = list[idx].copy(
                lastMessage = msg.previewText(),
                lastMessageTime = msg.createdAt ?: list[idx].lastMessageTime,
            )
            writeConversations(list)
        }
    }

    fun readCard(id: Long): Card? {
        if (id <= 0) return null
        return readJson("card-$id.json")
    }

    fun writeCard(card: Card) {
        if (card.id <= 0) return
        writeJson("card-${card.id}.json", card)
    }

    fun readProfile(id: Long): BusinessProfile? {
        if (id <= 0) return null
        return readJson("profile-$id.json")
    }

    fun writeProfile(profile: BusinessProfile) {
        if (profile.userId <= 0) return
        writeJson("profile-${profile.userId}.json", profile)
        profile.cards.forEach { writeCard(it) }
    }

    fun readInbox(): InboxData? = readJson("inbox.json")

    fun writeInbox(data: InboxData) {
        writeJson("inbox.json", data)
    }

    fun readMap(): MapData? = readJson("map.json")

    fun writeMap(data: MapData) {
        writeJson("map.json", data)
        // Map entries are saved as minimal cards, with a null userId stored as 0. They replace any
        // fuller cached card that has the same id.
        data.cards.forEach { m ->
            writeCard(
                Card(
                    id = m.id,
                    userId = m.userId ?: 0L,
                    cardName = m.name,
                    cardImage = m.image,
                    phone = m.phone,
                    address = m.address,
                    latitude = m.latitude,
                    longitude = m.longitude,
                ),
            )
        }
    }

    private fun safe(key: String): String =
        key.replace(Regex("[^A-Za-z0-9._-]+"), "_").take(80)

    companion object {
        fun mergeChat(current: List<ChatMessage>, latest: List<ChatMessage>): List<ChatMessage> {
            // With nothing new, current is returned unchanged, without being filtered or sorted.
            if (latest.isEmpty()) return current
            val map = LinkedHashMap<Long, ChatMessage>()
            (current + latest).forEach { msg ->
                if (msg.id > 0) map[msg.id] = msg
            }
            return map.values.sortedBy { it.id }
        }
    }
}
