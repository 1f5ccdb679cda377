/*
 * Answers a web page's geolocation prompt by asking locationGate, then reports the result for that
 * origin without having the WebView remember it.
 */
package com.alrarel.app.ui.screens

import android.webkit.GeolocationPermissions
import android.webkit.WebChromeClient
import com.alrarel.app.ui.LocationGate

internal class MapChromeClient(
    private val locationGate: LocationGate
) : WebChromeClient() {
    override fun onGeolocationPermissionsShowPrompt(origin: String?, callback: GeolocationPermissions.Callback?) {
        locationGate.ensure { granted ->
            callback?.invoke(origin, granted, false)
        }
    }
}
