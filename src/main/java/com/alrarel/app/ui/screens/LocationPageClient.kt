package com.alrarel.app.ui.screens

import android.content.Context
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.MutableState
import com.alrarel.app.ui.LocationGate

internal class LocationPageClient(
    private val lastLat: MutableState<Double?>,
    private val lastLon: MutableState<Double?>,
    private val locationGate: LocationGate,
    private val locating: MutableState<Boolean>,
    private val context: Context,
    private val status: MutableState<String>,
    private val webView: MutableState<WebView?>
) : WebViewClient() {
    /**
     * Runs after every finished load, so a reload also re-sends coordinates or starts a new
     * lookup.
     */
    override fun onPageFinished(view: WebView?, url: String?) {
        // Let the map re-measure itself once the page has laid out
        view?.evaluateJavascript("window.setTimeout(function(){ window.map && window.map.invalidateSize && window.map.invalidateSize(); if(window.setNativeLocation){} }, 250);", null)
        val lat = lastLat.value
        val lon = lastLon.value
        // Both coordinates must be set, and a lone latitude or longitude counts as unknown and
        // leads to locateMe. The doubles are inlined with Kotlin's default formatting, so 48.85
        // and 2.35 give setNativeLocation(48.85, 2.35).
        if (lat != null && lon != null) {
            // The guard on window.setNativeLocation makes this call do nothing if the page has not
            // defined that function.
            view?.evaluateJavascript("window.setNativeLocation && window.setNativeLocation($lat, $lon);", null)
        } else {
            locateMe(locationGate, locating, context, status, lastLat, lastLon, webView)
        }
    }
}
