package com.alrarel.app.ui.screens

import android.content.Context
import android.content.Intent
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.webkit.WebViewAssetLoader

class DesignerWebViewClient(
    private val assetLoader: WebViewAssetLoader,
    private val context: Context,
) : WebViewClient() {

    /**
     * Only the asset host under /assets/ is served from APK assets; for other requests the loader
     * returns null and they go to the network.
     */
    override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? =
        assetLoader.shouldInterceptRequest(request.url)

    // Only designer assets and the allowed hosts load inside the WebView;
    // any other link opens in an external app.
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        val uri = request.url
        // A missing host becomes "", which fails the allow list and is opened externally.
        val host = uri.host ?: ""
        val scheme = uri.scheme ?: ""
        // Maps / navigation deep links (google.navigation:, geo:, maps:) are handed to an external app.
        if (scheme == "google.navigation" || scheme == "geo" || scheme == "maps") {
            // If no app handles the intent, the failure is swallowed; returning true still stops
            // the WebView from loading it.
            runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, uri)) }
            return true
        }
        val allow = host == "appassets.androidplatform.net" ||
            host == "map.mapservice.example" ||
            host == "geo.mapservice.example" ||
            host == "sub.mapservice.example" ||
            host == "cardapp.example" ||
            host.endsWith(".cardapp.example")
        if (allow) return false
        runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, uri)) }
        return true
    }

    override fun onPageFinished(view: WebView, url: String?) {
    }
}
