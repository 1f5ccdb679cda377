/*
 * Tears down the shared web view when the effect leaves composition.
 */
package com.alrarel.app.ui.screens

import android.webkit.WebView
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

internal class WebViewDisposer(private val webView: MutableState<WebView?>) : DisposableEffectResult {
    override fun dispose() {
        webView.value?.stopLoading()
        webView.value?.destroy()
        // Clearing the holder means later readers see null rather than a destroyed view.
        webView.value = null
    }
}
