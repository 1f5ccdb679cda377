/*
 * Copies a received location's latitude and longitude into two Compose states.
 */
package com.alrarel.app.ui.screens

import android.location.Location
import androidx.compose.runtime.MutableState

internal class LocationReceiver(
    private val gpsLat: MutableState<Double>,
    private val gpsLon: MutableState<Double>,
) : (Location?) -> Unit {
    override fun invoke(location: Location?) {
        // A null location leaves both states at their earlier values.
        if (location != null) {
            gpsLat.value = location.getLatitude()
            gpsLon.value = location.getLongitude()
        }
    }
}
