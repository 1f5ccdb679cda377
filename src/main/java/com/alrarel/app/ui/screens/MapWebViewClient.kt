package com.alrarel.app.ui.screens

import android.net.Uri
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.MutableState
import androidx.core.view.doOnDetach

internal class MapWebViewClient(
    private val actions: MapNavActions,
    private val mapFailedState: MutableState<Boolean>,
    private val focusLat: Double?,
    private val focusLng: Double?,
    private val rendererGone: MutableState<Int>
) : WebViewClient() {
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        // handleMapUri's result decides the load; true stops the WebView loading this URL itself.
        return handleMapUri(actions, request.url)
    }

    @Deprecated("Deprecated in Java")
    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
        // A null URL is left for the WebView to load normally.
        return handleMapUri(actions, Uri.parse(url ?: return false))
    }

    override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
        // Only main-frame errors mark the map failed; subresource errors leave the flag unchanged.
        if (request?.isForMainFrame == true) mapFailedState.value = true
    }

    @Deprecated("Deprecated in Java")
    override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
        // This callback has no request to check, so every error marks failure.
        mapFailedState.value = true
    }

    override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
        // A crashed WebView can't be used again: the screen keys in a new one, which loads the map,
        // and this one is destroyed once it is off the window.
        view.doOnDetach { view.destroy() }
        rendererGone.value++
        // Returning true reports the crash as handled; false would terminate the app.
        return true
    }

    override fun onPageFinished(view: WebView, url: String?) {
        // A failed load also finishes: the flag stays set until the failure view's retry clears it.
        // Switch the page to embedded mode and hide its user panel
        view.evaluateJavascript(
            """
            (function(){
              document.body.classList.add('app-embed');
              var p = document.getElementById('user-panel');
              if (p) { p.hidden = true; p.style.display = 'none'; }
              if (window.map) map.invalidateSize(true);
            })();
            """.trimIndent(),
            null
        )
        // Runs only when both coordinates are set, 200 ms later at zoom 16; does nothing without
        // window.goToLocation.
        focusLat?.let { lat ->
            focusLng?.let { lng ->
                view.postDelayed(
                    {
                        view.evaluateJavascript(
                            "window.goToLocation && window.goToLocation($lat, $lng, 16);",
                            null
                        )
                    },
                    200
                )
            }
        }
    }
}
