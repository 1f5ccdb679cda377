/*
 * Turns a place picked in the page into a call to deliver, along with the pick callback, coroutine
 * scope and last coordinate holders.
 */
package com.alrarel.app.ui.screens

import androidx.compose.runtime.MutableState
import com.alrarel.app.data.GeoPlace
import kotlinx.coroutines.CoroutineScope

internal class PagePlaceHandler(
    private val onPicked: (GeoPlace) -> Unit,
    private val scope: CoroutineScope,
    private val lastLat: MutableState<Double?>,
    private val lastLon: MutableState<Double?>
) : (GeoPlace) -> Unit {
    override fun invoke(place: GeoPlace) {
        deliver(onPicked, scope, lastLat, lastLon, place)
    }
}
