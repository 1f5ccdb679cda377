/*
 * Forwards calls made from WebView JavaScript to Kotlin callbacks, posting each one onto the main
 * Handler instead of running it on the bridge thread.
 */
package com.alrarel.app.ui.screens

import android.os.Handler
import android.webkit.JavascriptInterface

import com.alrarel.app.data.GeoPlace
import com.google.gson.Gson

internal class LocationPickBridge(
    private val gson: Gson,
    private val main: Handler,
    private val onPlace: (GeoPlace) -> Unit,
    private val onGps: () -> Unit,
) {
    @JavascriptInterface
    fun onPlace(json: String) {
        // Malformed JSON becomes null rather than throwing, so the call is ignored.
        val place = runCatching { gson.fromJson(json, GeoPlace::class.java) }.getOrNull()
        if (place != null && place.success && place.lat != null && place.lon != null) {
            main.post { this.onPlace.invoke(place) }
        }
    }

    @JavascriptInterface
    fun requestGps() {
        main.post { onGps() }
    }
}
