/*
 * Lets page JavaScript ask for the device location. requestLocation moves to the main thread and
 * checks permission through LocationGate. It then answers from a cached fix no older than 30
 * minutes, or from a fresh fetch that waits at most 8 seconds. Replies go through replyLocation
 * and carry the page's id back.
 */
package com.alrarel.app.ui.screens

import android.content.Context
import android.location.Location
import android.os.Handler
import android.os.SystemClock
import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.alrarel.app.ui.LocationGate
import com.alrarel.app.ui.fetchQuickLocation

// JavaScript bridge that answers the page's location requests from the native
// location provider, replying through window.__alrarelLocationResult.
class DesignerLocationBridge(
    private val mainHandler: Handler,
    private val locationGate: LocationGate,
    private val warmFix: Array<Location?>,
    private val context: Context,
    private val web: WebView,
) {
    @JavascriptInterface
    fun requestLocation(requestId: String) {
        // Keeping only letters, digits, '_' and '-', at most 40 characters, means the id cannot
        // hold a quote that would end the JS string literal built in replyLocation.
        val safeId = requestId.filter { it.isLetterOrDigit() || it == '_' || it == '-' }.take(40)
        // JavascriptInterface calls arrive on a WebView background thread. Posting runs the gate
        // check and evaluateJavascript on the main thread.
        mainHandler.post {
            locationGate.ensure { granted ->
                if (!granted) {
                    replyLocation(safeId, web, null, null, "denied")
                } else {
                    var done = false
                    var cancel: (() -> Unit)? = null
                    fun finish(loc: Location?) {
                        // done lets only the first call reply, so a repeated fetch callback adds
                        // no reply. A null loc reports 'unavailable'.
                        if (done) return
                        done = true
                        cancel?.invoke()
                        cancel = null
                        replyLocation(
                            requestId = safeId,
                            view = web,
                            lat = loc?.latitude,
                            lng = loc?.longitude,
                            status = "unavailable",
                            accuracy = loc?.takeIf { it.hasAccuracy() }?.accuracy,
                        )
                    }
                    val warmStampedFix = warmFix[0]
                        ?.takeIf { (SystemClock.elapsedRealtimeNanos() - it.elapsedRealtimeNanos) / 1_000_000L <= 30 * 60_000L }
                    if (warmStampedFix != null) finish(warmStampedFix) else {
                        cancel = fetchQuickLocation(
                            context = context,
                            maxWaitMs = 8_000L,
                        ) { loc -> mainHandler.post { finish(loc) } }
                    }
                }
            }
        }
    }

    private fun replyLocation(
        requestId: String,
        view: WebView,
        lat: Double?,
        lng: Double?,
        status: String,
        accuracy: Float? = null,
    ) {
        // With lat 35.7, lng 51.4 and accuracy 12.0 this builds ('id',35.7,51.4,'ok',12.0).
        // Without accuracy, the last argument is the literal null.
        val js = if (lat != null && lng != null) {
            val acc = accuracy?.toString() ?: "null"
            "window.__alrarelLocationResult&&window.__alrarelLocationResult('$requestId',$lat,$lng,'ok',$acc)"
        } else {
            "window.__alrarelLocationResult&&window.__alrarelLocationResult('$requestId',null,null,'$status')"
        }
        view.evaluateJavascript(js, null)
    }
}
