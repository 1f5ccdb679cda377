package com.alrarel.app.ui

import com.alrarel.app.data.AlrarelApi
import com.alrarel.app.data.LinkPreview
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CancellationException

// Process-lifetime cache of link previews, keyed by URL, so a preview is fetched only once.
internal object LinkPreviewCache {
    // Sentinel so "looked it up and got nothing" is itself cached and never re-fetched.
    private val EMPTY = LinkPreview()
    private val map = ConcurrentHashMap<String, LinkPreview>()

    // Non-suspending read; null when the URL is unknown or known to have no preview.
    fun peek(url: String): LinkPreview? = map[url].takeIf { it !== EMPTY }

    // Whether load() has settled on this URL at all (preview or the "nothing to show"
    // sentinel), unlike peek() which can't tell those two apart.
    fun known(url: String): Boolean = map.containsKey(url)

    /**
     * Two concurrent loads of an uncached URL may both fetch; the later write replaces the
     * earlier.
     */
    suspend fun load(api: AlrarelApi, url: String): LinkPreview? {
        // A cached sentinel returns null without a network call.
        map[url]?.let { return it.takeIf { v -> v !== EMPTY } }
        return try {
            val preview = api.linkPreview(url).preview
            // ConcurrentHashMap rejects null values, so "no preview" is stored as the EMPTY
            // sentinel instead.
            map[url] = preview ?: EMPTY
            preview
        } catch (e: CancellationException) {
            throw e
        } catch (_: Throwable) {
            null // don't cache failures so a transient error retries next time
        }
    }
}
