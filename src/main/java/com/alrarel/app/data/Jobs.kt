/*
 * Talks to the jobs backend and matches a query against a local category tree. suggest fetches
 * hints by GET and resolve posts a title as JSON. Both run on the IO dispatcher and turn any
 * failure into an empty list or null. matchJobTree scores each category and nested subcategory
 * name with nameScore after normalization and keeps the single best match.
 */
package com.alrarel.app.data

import com.google.gson.Gson
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object Jobs {
    private val gson = Gson()

    suspend fun suggest(q: String, limit: Int = 12): List<JobHint> = withContext(Dispatchers.IO) {
        runCatching {
            val url = URL("$JOBS_BASE/api/suggest?q=${URLEncoder.encode(q, "UTF-8")}&limit=$limit")
            // A null parse or missing items yields an empty list, the same as a network failure.
            val w = gson.fromJson(url.readUtf8(), JobSuggestWrap::class.java)
            w?.items ?: emptyList()
        }.getOrDefault(emptyList())
    }

    suspend fun resolve(title: String, other: Boolean = false, categoryId: Long? = null, parentId: Long? = null): JobResolve? =
        withContext(Dispatchers.IO) {
            runCatching {
                val body = linkedMapOf<String, Any>("title" to title, "other" to if (other) 1 else 0)
                // category_id and parent_id are sent only when other is set and the id is
                // positive.
                if (other && categoryId != null && categoryId > 0) body["category_id"] = categoryId
                if (other && parentId != null && parentId > 0) body["parent_id"] = parentId
                val conn = (URL("$JOBS_BASE/api/resolve").openConnection() as HttpURLConnection).apply {
                    connectTimeout = 8000
                    readTimeout = 8000
                    requestMethod = "POST"
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json; charset=utf-8")
                }
                conn.getOutputStream().use { os ->
                    os.write(gson.toJson(body).toByteArray(Charsets.UTF_8))
                }
                val txt = conn.getInputStream().bufferedReader(Charsets.UTF_8).use { it.readText() }
                // A reply whose success flag is false is dropped, so the caller sees null just as
                // on a network or parse failure.
                gson.fromJson(txt, JobResolve::class.java)?.takeIf { it.success }
            }.getOrNull()
        }

    private fun URL.readUtf8(): String {
        val conn = (openConnection() as HttpURLConnection).apply {
            connectTimeout = 8000
            readTimeout = 8000
            requestMethod = "GET"
        }
        return conn.getInputStream().bufferedReader(Charsets.UTF_8).use { it.readText() }
    }
}

val JOBS_BASE: String get() = backendUrl("https://jobs.service.example", "/jobs")

// Maps Arabic yeh/kaf to their Persian forms and collapses whitespace.
private fun normalizeFa(s: String): String =
    s.trim().replace('\u064A', '\u06CC').replace('\u0643', '\u06A9').replace(Regex("\\s+"), " ").lowercase()

private fun nameScore(query: String, name: String): Int {
    val q = normalizeFa(query)
    val n = normalizeFa(name)
    // Example: a query of one character normalizes to length 1, so every name scores 0.
    if (q.length < 2 || n.length < 2) return 0
    if (q == n) return 100
    if (q.startsWith(n) || n.startsWith(q)) return 84
    if (q.contains(n) || n.contains(q)) return 72
    val queryWords = q.split(" ").filter { it.length > 1 }
    val nameWords = n.split(" ").filter { it.length > 1 }
    // Example: query "developer of web" against "web developer" misses the prefix and substring
    // checks, but both name words appear among the query words, giving 60.
    if (nameWords.isNotEmpty() && nameWords.all { wn -> queryWords.any { w -> w.contains(wn) || wn.contains(w) } }) return 60
    return 0
}

fun matchJobTree(categories: List<Category>, query: String): JobTreeMatch? {
    if (normalizeFa(query).length < 2) return null
    var best: JobTreeMatch? = null

    fun consider(score: Int, cat: Long, sub: Long?, path: List<String>) {
        // nameScore only returns 0, 60, 72, 84 or 100, so this threshold just drops non-matches.
        if (score < 40) return
        val prev = best
        // On a tie the longer path wins, so a deeper subcategory beats its parent with the same
        // score; an equal tie keeps the first found.
        if (prev == null || score > prev.score || (score == prev.score && path.size > prev.path.size)) {
            best = JobTreeMatch(cat, sub, path, score)
        }
    }

    fun walk(cat: Category, list: List<Subcategory>, path: List<String>) {
        list.forEach { s ->
            val nextPath = path + s.name
            consider(nameScore(query, s.name), cat.id, s.id, nextPath)
            // Recursion keeps the top category id, so cat stays the root while sub is the matched
            // node at any depth.
            if (s.children.isNotEmpty()) walk(cat, s.children, nextPath)
        }
    }

    categories.forEach { c ->
        consider(nameScore(query, c.name), c.id, null, listOf(c.name))
        walk(c, c.subcategories, listOf(c.name))
    }
    return best
}
