/*
 * Sends the page's geolocation permission prompts to the location gate instead of answering them
 * here.
 */
package com.alrarel.app.ui.screens

import android.webkit.GeolocationPermissions
import android.webkit.WebChromeClient
import com.alrarel.app.ui.LocationGate

internal class LocationWebChromeClient(
    private val locationGate: LocationGate
) : WebChromeClient() {
    override fun onGeolocationPermissionsShowPrompt(
        origin: String?,
        callback: GeolocationPermissions.Callback?
    ) {
        // The gate receives a wrapper that answers this WebView callback for this origin.
        locationGate.ensure(GeolocationPromptResult(callback, origin))
    }
}
