package com.alrarel.app.data

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Phone connectivity. Online means the active network has internet capability; it need not be
 * validated yet.
 */
object Network {
    @Volatile
    private var appContext: Context? = null

    fun init(ctx: Context) {
        appContext = ctx.applicationContext
    }

    /**
     * Uses ctx, else the context given to [init]. With neither, the state is unknown and counts as
     * online, so requests are not blocked.
     */
    fun isOnline(ctx: Context? = null): Boolean {
        val context = ctx ?: appContext ?: return true
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
        val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    /**
     * Quick server reachability check: true when the API host answers with any HTTP status within
     * 5 s per phase. Offline or any failure gives false.
     */
    suspend fun probe(): Boolean = withContext(Dispatchers.IO) {
        if (!isOnline()) return@withContext false
        runCatching {
            val conn = URL(API_BASE).openConnection() as HttpURLConnection
            try {
                conn.connectTimeout = 5000
                conn.readTimeout = 5000
                conn.useCaches = false
                conn.requestMethod = "HEAD"
                conn.responseCode > 0
            } finally {
                conn.disconnect()
            }
        }.getOrDefault(false)
    }
}
