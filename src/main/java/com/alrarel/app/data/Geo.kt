/*
 * Fetches reverse-geocoding results and place suggestions by HTTP GET from GEO_BASE and decodes
 * the JSON with one shared Gson. Both calls run on the IO dispatcher and return early when Network
 * reports offline. Any exception becomes null or an empty list.
 */
package com.alrarel.app.data

import com.google.gson.Gson
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object Geo {

    private val gson = Gson()

    suspend fun reverse(lat: Double, lon: Double): GeoPlace? = withContext(Dispatchers.IO) {
        if (!Network.isOnline()) return@withContext null
        runCatching {
            val u = URL("$GEO_BASE/api/reverse?lat=$lat&lon=$lon")
            val body = u.readUtf8()
            val data = gson.fromJson(body, GeoPlace::class.java)
            // A decoded body whose success flag is false yields null, just like a failed request.
            if (data?.success == true) data else null
        }.getOrNull()
    }

    suspend fun suggest(q: String, lat: Double? = null, lon: Double? = null): List<GeoPlace> = withContext(Dispatchers.IO) {
        if (!Network.isOnline()) return@withContext emptyList()
        runCatching {
            val enc = URLEncoder.encode(q, "UTF-8")
            // Coordinates are added only when both are given; only the query text is URL-encoded.
            val extra = if (lat != null && lon != null) "&lat=$lat&lon=$lon" else ""
            val u = URL("$GEO_BASE/api/suggest?q=$enc&limit=6$extra")
            val body = u.readUtf8()
            val w = gson.fromJson(body, GeoSuggestWrap::class.java)
            w?.items ?: emptyList()
        }.getOrElse { emptyList() }
    }

    // Reads the whole response body of a GET request as UTF-8 text.
    private fun URL.readUtf8(): String {
        val conn = openConnection() as HttpURLConnection
        // Eight-second timeouts bound a stalled request, and the timeout exception is caught by
        // the caller's runCatching.
        conn.connectTimeout = 8000
        conn.readTimeout = 8000
        conn.requestMethod = "GET"
        return conn.inputStream.bufferedReader().use { it.readText() }
    }
}

/**
 * Declared as a getter, so backendUrl runs on each access.
 */
val GEO_BASE: String get() = backendUrl("https://geo.api.example", "/geo")
