/*
 * Turns a WebView geolocation permission callback into a yes/no function for one origin.
 */
package com.alrarel.app.ui.screens

import android.webkit.GeolocationPermissions

internal class GeolocationPromptResult(
    private val callback: GeolocationPermissions.Callback?,
    private val origin: String?
) : (Boolean) -> Unit {
    override fun invoke(allow: Boolean) {
        // A null callback is ignored, and the final false means the answer is not retained.
        callback?.invoke(origin, allow, false)
    }
}
