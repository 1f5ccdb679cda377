package com.alrarel.app.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.alrarel.app.data.Geo
import com.alrarel.app.data.GeoPlace
import com.alrarel.app.ui.LocationGate
import com.alrarel.app.ui.fetchPreciseLocation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The profile location's GPS button: through the gate, a precise fix fills the location fields
 * (see [GpsFixLocationCallback]); [replaceAddress] lets the fix overwrite a typed address.
 */
internal fun applyGpsFix(
    gate: LocationGate,
    context: Context,
    replaceAddress: Boolean,
    scope: CoroutineScope,
    msg: MutableState<String>,
    manualLoc: MutableState<Boolean>,
    lat: MutableState<String>,
    lon: MutableState<String>,
    address: MutableState<String>,
    geoChip: MutableState<String>,
) {
    msg.value = "در حال خواندن موقعیت GPS…"
    gate.ensure { ok ->
        if (ok) {
            fetchPreciseLocation(context, onResult = GpsFixLocationCallback(replaceAddress, scope, msg, manualLoc, lat, lon, address, geoChip))
        } else {
            msg.value = "موقعیت مکانی گوشی در دسترس نیست. موقعیت را از نقشه انتخاب کنید."
        }
    }
}

/**
 * Address hints for the typed address, near the location already set; under two characters
 * the hints are cleared. A tapped hint goes through [ApplyGeoPlaceAction].
 */
internal fun loadAddressHints(
    scope: CoroutineScope,
    query: String,
    lat: String,
    lon: String,
    addrHints: MutableState<List<GeoPlace>>,
) {
    val q = query.trim()
    if (q.length < 2) {
        addrHints.value = emptyList()
        return
    }
    scope.launch { addrHints.value = Geo.suggest(q, lat.toDoubleOrNull(), lon.toDoubleOrNull()) }
}
