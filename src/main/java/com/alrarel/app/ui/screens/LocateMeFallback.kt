/*
 * Forwards the same location state as LocateMeAction to locateMe, and WebViewFactory gives it to
 * the page bridge as the handler for locate requests that come from the page.
 */
package com.alrarel.app.ui.screens

import android.content.Context
import android.webkit.WebView
import androidx.compose.runtime.MutableState
import com.alrarel.app.ui.LocationGate

internal class LocateMeFallback(
    private val locationGate: LocationGate,
    private val locating: MutableState<Boolean>,
    private val context: Context,
    private val status: MutableState<String>,
    private val lastLat: MutableState<Double?>,
    private val lastLon: MutableState<Double?>,
    private val webView: MutableState<WebView?>
) : () -> Unit {
    override fun invoke() {
        locateMe(locationGate, locating, context, status, lastLat, lastLon, webView)
    }
}
