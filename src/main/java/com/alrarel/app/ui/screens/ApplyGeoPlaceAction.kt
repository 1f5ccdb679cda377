package com.alrarel.app.ui.screens

import androidx.compose.runtime.MutableState
import com.alrarel.app.data.GeoPlace

/**
 * Returns a click handler that fills the location fields from a picked place; null coordinates or
 * a blank name keep the current values.
 */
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
    val manualLoc1 = manualLoc
    val lat1 = lat
    val lon1 = lon
    val address1 = address
    val geoChip1 = geoChip
    val addrHints1 = addrHints
    val msg1 = msg
    return {
        manualLoc1.value = true

        item.lat?.let { lat1.value = it.toString() }
        item.lon?.let { lon1.value = it.toString() }

        if (item.displayName.isNotBlank()) address1.value = item.displayName

        // Nulls are dropped, so a lone city gives just the city; with neither, the chip shows the
        // full name.
        val chip = listOfNotNull(item.province, item.city).joinToString("، ")
        geoChip1.value = if (chip.isNotBlank()) chip else item.displayName
        addrHints1.value = emptyList()
        msg1.value = "آدرس از موقعیت انتخاب‌شده پر شد و قابل ویرایش است."
    }
}
