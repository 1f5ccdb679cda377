/*
 * Callable run when a place is chosen on the map. It closes picking, marks the location as manual,
 * passes any present coordinates and a nonblank name to the form setters, and posts a fixed status
 * message.
 */
package com.alrarel.app.ui.screens

import androidx.compose.runtime.MutableState

import com.alrarel.app.data.GeoPlace

internal class PlacePickedHandler(
    private val picking: MutableState<Boolean>,
    private val manualLocState: MutableState<Boolean>,

    private val setLatValue: (String) -> Unit,
    private val setLonValue: (String) -> Unit,
    private val setAddressText: (String) -> Unit,
    private val setGeoChip: (String) -> Unit,
    private val msg: MutableState<String>
) : (GeoPlace) -> Unit {
    override fun invoke(place: GeoPlace) {
        picking.value = false
        manualLocState.value = true
        place.lat?.let { lat -> setLatValue(lat.toString()) }
        place.lon?.let { lon -> setLonValue(lon.toString()) }
        if (place.displayName.isNotBlank()) setAddressText(place.displayName)
        // Joins province and city while skipping nulls, and falls back to displayName when both
        // are null.
        setGeoChip(listOfNotNull(place.province, place.city).joinToString("، ").ifBlank { place.displayName })
        msg.value = "آدرس از موقعیت انتخاب‌شده پر شد و قابل ویرایش است."
    }
}
