/*
 * Forwards page JavaScript calls, which WebView makes off the main thread, to MapNavActions by
 * posting each one to the main looper, after parsing any string ids.
 */
package com.alrarel.app.ui.screens

import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface

/** رابط JavaScript صفحهٔ نقشه؛ فراخوانی‌ها را روی نخ اصلی به [MapNavActions] می‌سپارد. */
class AlrarelMapBridge(private val actions: MapNavActions) {
    private val main = Handler(Looper.getMainLooper())

    @JavascriptInterface
    fun onSelect(kind: String, payload: String) {
        main.post { actions.onSelect(kind, payload) }
    }

    @JavascriptInterface
    fun openCard(id: String) {
        // A non-numeric id such as "abc" makes toLongOrNull return null, so the call is dropped
        // without any callback.
        val idLong = id.toLongOrNull() ?: return
        main.post { actions.openCard(cardStub(idLong)) }
    }

    @JavascriptInterface
    fun openProfile(id: String) {
        val idLong = id.toLongOrNull() ?: return
        main.post { actions.openProfile(idLong) }
    }

    @JavascriptInterface
    fun openExternal(url: String) {
        if (url.isBlank()) return
        main.post { actions.openMaps(url) }
    }
}
