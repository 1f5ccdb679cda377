package com.alrarel.app.data

import java.io.IOException
import java.io.InterruptedIOException
import java.net.SocketException
import java.net.UnknownHostException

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
