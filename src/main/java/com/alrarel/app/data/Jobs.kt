package com.alrarel.app.data

import com.google.gson.Gson
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Every call runs on Dispatchers.IO and catches its own failures, so callers never see network or
 * parse exceptions.
 */
object Jobs {
    private val gson = Gson()

    suspend fun suggest(q: String, limit: Int = 12): List<JobHint> = withContext(Dispatchers.IO) {
        // Any failure, including timeouts, HTTP error status or malformed JSON, yields an empty
        // list.
        runCatching {
            // The query is URL-encoded so spaces and Persian letters survive in the query string.
            val url = URL("$JOBS_BASE/api/suggest?q=${URLEncoder.encode(q, "UTF-8")}&limit=$limit")
            val w = gson.fromJson(url.readUtf8(), JobSuggestWrap::class.java)
            w?.items ?: emptyList()
        }.getOrDefault(emptyList())
    }

    suspend fun resolve(title: String, other: Boolean = false, categoryId: Long? = null, parentId: Long? = null): JobResolve? =
        withContext(Dispatchers.IO) {
            runCatching {
                val body = linkedMapOf<String, Any>("title" to title, "other" to if (other) 1 else 0)
                // Category and parent ids are sent only for an "other" title and only when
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
                // An HTTP error status makes getInputStream throw, which ends up as null.
                val txt = conn.getInputStream().bufferedReader(Charsets.UTF_8).use { it.readText() }
                // A reply whose success flag is false is treated like a failure.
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
