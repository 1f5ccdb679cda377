/*
 * Bundles the web view holder, JSON parser, pick callback, coroutine scope, last known coordinates
 * and status text into a no-argument action that hands them all to confirmPick each time it is
 * invoked.
 */
package com.alrarel.app.ui.screens

import android.webkit.WebView
import androidx.compose.runtime.MutableState
import com.alrarel.app.data.GeoPlace
import com.google.gson.Gson
import kotlinx.coroutines.CoroutineScope

internal class ConfirmPickAction(
    private val onClose: () -> Unit,
    private val webView: MutableState<WebView?>,
    private val gson: Gson,
    private val onPicked: (GeoPlace) -> Unit,
    private val scope: CoroutineScope,
    private val lastLat: MutableState<Double?>,
    private val lastLon: MutableState<Double?>,
    private val status: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        // The state holders are passed, not their values, so confirmPick sees whatever they hold
        // at call time.
        confirmPick(onClose, webView, gson, onPicked, scope, lastLat, lastLon, status)
    }
}
