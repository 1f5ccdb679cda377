/*
 * Runs when the user picks a suggested place. It copies the place's name and coordinates into the
 * search state, marks the source as typed and clears the hints.
 */
package com.alrarel.app.ui.screens

import androidx.compose.runtime.MutableState
import com.alrarel.app.data.GeoPlace

internal class GeoPlaceChosen(
    private val item: GeoPlace,
    private val geoQuery: MutableState<String>,
    private val gpsLat: MutableState<Double?>,
    private val gpsLon: MutableState<Double?>,
    private val geoSource: MutableState<String>,
    private val geoLabel: MutableState<String?>,
    private val geoHints: MutableState<List<GeoPlace>>
) : () -> Unit {
    override operator fun invoke() {
        geoQuery.value = item.displayName
        gpsLat.value = item.lat
        gpsLon.value = item.lon
        geoSource.value = "typed"
        // Province and city are joined, skipping nulls. When both are null the joined text is
        // blank, so the display name is used instead.
        geoLabel.value =
            listOfNotNull(item.province, item.city).joinToString("، ").ifBlank { item.displayName }
        // Because geoQuery now holds the display name, a pending lookup for older text no longer
        // matches it and leaves the hints empty.
        geoHints.value = emptyList()
    }
}
