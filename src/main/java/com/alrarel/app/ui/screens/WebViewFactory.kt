/*
 * Builds the map picker web view as a (Context) -> WebView factory. It applies the settings,
 * attaches the chrome and page clients, exposes a JavaScript bridge, and then loads the picker URL
 * with optional starting coordinates. Every helper it creates shares the same MutableState holders
 * for coordinates, locating flag, status and web view. Because of this, a pick from the page, a
 * finished load and a locate request all read and write one set of state. The new view is stored
 * in the webView holder before it is returned, and WebViewDisposer destroys it from there.
 */
package com.alrarel.app.ui.screens

import android.content.Context
import android.os.Handler
import android.view.ViewGroup
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.compose.runtime.MutableState
import com.alrarel.app.data.GeoPlace
import com.alrarel.app.data.backendUrl
import com.alrarel.app.ui.LocationGate
import com.google.gson.Gson
import kotlinx.coroutines.CoroutineScope

internal class WebViewFactory(
    private val gson: Gson,
    private val mainHandler: Handler,
    private val initialLat: Double?,
    private val initialLon: Double?,
    private val locationGate: LocationGate,
    private val lastLat: MutableState<Double?>,
    private val lastLon: MutableState<Double?>,
    private val locating: MutableState<Boolean>,
    private val context: Context,
    private val status: MutableState<String>,
    private val webView: MutableState<WebView?>,
    private val onPicked: (GeoPlace) -> Unit,
    private val scope: CoroutineScope
) : (Context) -> WebView {
    override fun invoke(ctx: Context): WebView {
        val wv = WebView(ctx).apply {
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            // Script execution must be on for the bridge and for LocationPageClient's
            // evaluateJavascript calls to run.
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.databaseEnabled = true
            // Each load fetches from the network and ignores cached copies.
            settings.cacheMode = WebSettings.LOAD_NO_CACHE
            settings.useWideViewPort = true
            settings.loadWithOverviewMode = true
            // Insecure subresources inside a secure page are always blocked.
            settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            // With geolocation disabled, the chrome client's permission prompt handler would not
            // be reached.
            settings.setGeolocationEnabled(true)
            settings.setSupportZoom(true)
            settings.builtInZoomControls = true
            // Pinch zoom stays available while the on-screen zoom buttons are hidden.
            settings.displayZoomControls = false
            webChromeClient = LocationWebChromeClient(locationGate)
            webViewClient = LocationPageClient(lastLat, lastLon, locationGate, locating, context, status, webView)
            // Page scripts reach this as window.AlrarelNative; picks and locate requests from the
            // page arrive through it.
            addJavascriptInterface(
                LocationPickBridge(
                    gson = gson,
                    main = mainHandler,
                    onPlace = PagePlaceHandler(onPicked, scope, lastLat, lastLon),
                    onGps = LocateMeFallback(locationGate, locating, context, status, lastLat, lastLon, webView)
                ),
                "AlrarelNative"
            )
            val lat = initialLat
            val lon = initialLon
            // Coordinates are added only when both are known. For example, 51.5 and -0.1 append
            // "&lat=51.5&lon=-0.1", while a null in either one appends nothing.
            val initial = if (lat != null && lon != null) "&lat=$lat&lon=$lon" else ""
            loadUrl(backendUrl("https://maps.example/?embed=1&app=1&v=4$initial", "/picker"))
        }
        // Publishing the instance lets the page client, the locate actions and the disposer act on
        // this same view.
        webView.value = wv
        return wv
    }
}
