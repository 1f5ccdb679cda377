/*
 * Turns a permission result into a location fetch that writes coordinates into the shared latitude
 * and longitude states.
 */
package com.alrarel.app.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.alrarel.app.ui.fetchCurrentLocation

class LocationPermissionCallback(
    private val context: Context,
    private val gpsLat: MutableState<Double?>,
    private val gpsLon: MutableState<Double?>,
) : (Boolean) -> Unit {
    override fun invoke(granted: Boolean) {
        // A denial leaves both coordinates unchanged.
        if (granted) fetchCurrentLocation(context, GpsCoordinatesCallback(gpsLat, gpsLon))
    }
}
