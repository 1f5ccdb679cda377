/*
 * Keeps an on-disk cache of remote media under the app's files directory in offline/media, with
 * each file named from a SHA-256 digest of its absolute URL. The remember methods start background
 * downloads on the given scope, and the loading set stops the same URL from downloading twice at
 * once. Each download writes to a ".part" file and then renames it, after which prune trims the
 * cache oldest-first to 150 MiB. peek and model only read the cache.
 */
package com.alrarel.app.data

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

/**
 * Download jobs run in the supplied scope, so cancelling that scope cancels pending downloads.
 */
class MediaVault(context: Context, private val scope: CoroutineScope) {
    private val root = File(context.filesDir, "offline/media").apply { mkdirs() }
    private val client = OkHttpClient.Builder().connectTimeout(12, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).build()

    /**
     * Returns null for a blank URL, and a zero-length file counts as not cached.
     */
    fun peek(url: String?): File? = absolute(url)?.let { File(root, fileName(it)).takeIf { file -> file.exists() && file.length() > 0 } }
    /**
     * Gives the cached File when one exists, otherwise the absolute URL string.
     */
    fun model(url: String?): Any? = if (url.isNullOrBlank()) null else peek(url) ?: absolute(url)
    // URLs being downloaded now; a second remember of one of them starts no second download.
    private val loading = ConcurrentHashMap.newKeySet<String>()
    fun remember(url: String?) {
        // Stops early if the file is cached, the device is offline or the URL is already loading;
        // loading.add both checks and claims in one step.
        val target = absolute(url) ?: return; if (peek(target) != null || !Network.isOnline() || !loading.add(target)) return
        // The finally block frees the URL even after failure or cancellation, so a later remember
        // can retry.
        scope.launch(Dispatchers.IO) { try { download(target) } finally { loading.remove(target) } }
    }
    fun rememberCards(cards: List<Card>) = cards.forEach { remember(it.cardImage); remember(it.profileImage); remember(it.owner?.profileImage) }
    fun rememberMessages(items: List<ChatMessage>) = items.forEach { remember(it.attachmentUrl) }
    fun rememberMap(data: MapData) { data.cards.forEach { remember(it.image) }; data.users.forEach { remember(it.profileImage) } }

    // Writes to a ".part" file first and only renames it once something was received.
    private suspend fun download(url: String) = withContext<Unit>(Dispatchers.IO) {
        // Checks again because another download may have finished after remember ran.
        if (peek(url) != null) return@withContext
        // Network and file errors are swallowed here, which leaves nothing cached.
        runCatching {
            client.newCall(Request.Builder().url(url).build()).execute().use { response ->
                if (response.isSuccessful) response.body?.let { body ->
                    val target = File(root, fileName(url)); val part = File(target.path + ".part")
                    part.outputStream().use { output -> body.byteStream().copyTo(output) }
                    if (part.length() > 0) part.renameTo(target) else part.delete()
                }
            }
            // Runs after every request, including unsuccessful ones.
            prune()
        }
    }

    // Deletes the oldest cached files until the total size fits the limit.
    private fun prune() {
        // Unfinished downloads are neither counted nor deleted.
        val files = root.listFiles()?.filter { it.isFile && !it.name.endsWith(".part") }.orEmpty()
        var total = files.sumOf { it.length() }
        if (total <= MAX_BYTES) return
        // Example: with 160 MB in total and oldest files of 8 and 5 MB, deleting both leaves 152
        // and then 147 MB, so deletion stops.
        files.sortedBy { it.lastModified() }.forEach { file -> if (total > MAX_BYTES) { total -= file.length(); file.delete() } }
    }

    private fun absolute(url: String?): String? {
        val value = url?.trim().orEmpty(); if (value.isBlank()) return null
        if (value.startsWith("http://") || value.startsWith("https://") || value.startsWith("file:")) return value
        // A relative path is joined to the backendUrl base with a slash.
        return backendUrl("https://backend.example/").trimEnd(*charArrayOf()) + "/" + value.trimStart(*charArrayOf())
    }

    private fun fileName(url: String): String {
        val hash = MessageDigest.getInstance("SHA-256").digest(url.toByteArray()).joinToString("") { "".format(it) }.take(40)
        // For "x/pic.JPEG?s=1" this takes "jpeg".
        val extension = url.substringBefore('?').substringAfterLast('.', "").lowercase().take(5)
        return hash + if (Regex("").matches(extension)) ".$extension" else ""
    }

    /**
     * 150 MiB, which is 157,286,400 bytes.
     */
    companion object { private const val MAX_BYTES = 150L * 1024 * 1024 }
}
