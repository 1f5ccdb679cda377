/*
 * Location callback that copies a non-null fix's latitude and longitude into the two given Compose
 * states.
 */
package com.alrarel.app.ui.screens

import android.location.Location
import androidx.compose.runtime.MutableState

class GpsCoordinatesCallback(
    private val gpsLat: MutableState<Double?>,
    private val gpsLon: MutableState<Double?>,
) : (Location?) -> Unit {
    override fun invoke(loc: Location?) {
        // A null location leaves the previous coordinates in place instead of clearing them.
        if (loc != null) {
            gpsLat.value = loc.latitude
            gpsLon.value = loc.longitude
        }
    }
}
