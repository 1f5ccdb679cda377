package com.alrarel.app.data

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import java.io.IOException
import java.io.InterruptedIOException
import java.net.HttpURLConnection
import java.net.SocketException
import java.net.URL
import java.net.UnknownHostException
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

// The failure itself and every cause behind it.
private fun Throwable.chain(): Sequence<Throwable> = generateSequence(this) { it.cause?.takeIf { c -> c !== it } }

/** The request was stopped because the phone is offline, or failed while it was offline. */
fun isOfflineFailure(t: Throwable): Boolean =
    t.chain().any { it is OfflineException } || (t is IOException && !Network.isOnline())

/** Connect, read or whole-call timeout (SocketTimeoutException is an InterruptedIOException). */
fun isTimeoutFailure(t: Throwable): Boolean = t.chain().any { it is InterruptedIOException }

/** The host could not be resolved or the connection failed or broke. */
fun isUnreachableFailure(t: Throwable): Boolean =
    t.chain().any { it is UnknownHostException || it is SocketException }

private val technicalText = Regex(
    "(?i)exception|java\\.|javax\\.|okhttp|unable to resolve|failed to connect|timed? ?out|" +
        "socket|ssl|certificate|expected begin_|malformed json|^HTTP \\d{3}",
)

/** The message is a library or system text (I/O, JSON parsing, HTTP status line), not one for users. */
fun looksTechnical(t: Throwable): Boolean =
    t is IOException || technicalText.containsMatchIn(t.message.orEmpty())
