/*
 * Holds the location gate, locating flag, context, status text, last coordinates and web view
 * holder, and passes them unchanged to locateMe on every invocation.
 */
package com.alrarel.app.ui.screens

import android.content.Context
import android.webkit.WebView
import androidx.compose.runtime.MutableState
import com.alrarel.app.ui.LocationGate

internal class LocateMeAction(
    private val locationGate: LocationGate,
    private val locating: MutableState<Boolean>,
    private val context: Context,
    private val status: MutableState<String>,
    private val lastLat: MutableState<Double?>,
    private val lastLon: MutableState<Double?>,
    private val webView: MutableState<WebView?>
) : () -> Unit {
    override fun invoke() {
        // The holders are passed, not their values, so locateMe sees current state when the action
        // runs.
        locateMe(locationGate, locating, context, status, lastLat, lastLon, webView)
    }
}
