/*
 * Handles a permission result: only when it is granted does it fetch the current location, with a
 * LocationReceiver writing the latitude and longitude into the given states.
 */
package com.alrarel.app.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.alrarel.app.ui.fetchCurrentLocation

private class LocationPermissionResult(
    private val context: Context,
    private val gpsLat: MutableState<Double>,
    private val gpsLon: MutableState<Double>,
) : (Boolean) -> Unit {
    override fun invoke(granted: Boolean) {
        if (granted) {
            fetchCurrentLocation(context, LocationReceiver(gpsLat, gpsLon))
        }
    }
}
