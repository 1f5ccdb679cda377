/*
 * Writes a location fix's coordinates into Compose state at once and marks the source as gps, then
 * fills geoLabel from a reverse lookup in a coroutine.
 */
package com.alrarel.app.ui.screens

import android.location.Location

import androidx.compose.runtime.MutableState

import com.alrarel.app.data.Geo

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class GpsLocationCallback(
    private val scope: CoroutineScope,
    private val gpsLat: MutableState<Double?>,
    private val gpsLon: MutableState<Double?>,
    private val geoSource: MutableState<String>,
    private val geoLabel: MutableState<String?>,
) : (Location?) -> Unit {
    override fun invoke(location: Location?) {
        // A null fix leaves all four states unchanged.
        if (location == null) return
        gpsLat.value = location.latitude
        gpsLon.value = location.longitude
        geoSource.value = "gps"
        scope.launch {
            // A null lookup leaves geoLabel as it was; when province and city are both null, the
            // join is empty and falls back to displayName.
            Geo.reverse(location.latitude, location.longitude)?.let { place ->
                geoLabel.value = listOfNotNull(place.province, place.city).joinToString("، ").ifBlank { place.displayName }
            }
        }
    }
}
