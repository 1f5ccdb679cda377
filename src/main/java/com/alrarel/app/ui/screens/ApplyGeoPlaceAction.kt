/*
 * Builds a click callback that copies a chosen GeoPlace into the location form's state and empties
 * the address suggestion list.
 */
package com.alrarel.app.ui.screens

import androidx.compose.runtime.MutableState
import com.alrarel.app.data.GeoPlace

internal fun ApplyGeoPlaceAction(
    item: GeoPlace,
    manualLoc: MutableState<Boolean>,
    lat: MutableState<String>,
    lon: MutableState<String>,
    address: MutableState<String>,
    geoChip: MutableState<String>,
    addrHints: MutableState<List<GeoPlace>>,
    msg: MutableState<String>,
): () -> Unit {
    return {
        manualLoc.value = true

        // A null lat or lon leaves that field's current text unchanged.
        item.lat?.let { lat.value = it.toString() }
        item.lon?.let { lon.value = it.toString() }

        if (item.displayName.isNotBlank()) address.value = item.displayName

        // Null parts are dropped: province "X" with city null gives "X"; if both are null, the
        // chip falls back to displayName.
        val chip = listOfNotNull(item.province, item.city).joinToString("، ")
        geoChip.value = if (chip.isNotBlank()) chip else item.displayName
        addrHints.value = emptyList()
        msg.value = "آدرس از موقعیت انتخاب‌شده پر شد و قابل ویرایش است."
    }
}
