/*
 * Handles the result of a GPS location request for a form holding coordinates, address and a place
 * chip. A null location only sets an error text in msg. Otherwise lat and lon are overwritten
 * unless a manually picked location exists and replaceAddress is false. Address and chip text are
 * filled later by a reverse lookup launched in scope.
 */
package com.alrarel.app.ui.screens

import android.location.Location
import androidx.compose.runtime.MutableState
import com.alrarel.app.data.Geo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class GpsFixLocationCallback(
    private val replaceAddress: Boolean,
    private val scope: CoroutineScope,
    private val msg: MutableState<String>,
    private val manualLoc: MutableState<Boolean>,
    private val lat: MutableState<String>,
    private val lon: MutableState<String>,
    private val address: MutableState<String>,
    private val geoChip: MutableState<String>,
) : (Location?) -> Unit {
    override fun invoke(location: Location?) {
        if (location == null) {
            msg.value = "موقعیت GPS در دسترس نیست. کمی بعد دوباره تلاش کنید یا از نقشه انتخاب کنید."
        } else if (replaceAddress || !manualLoc.value) {
            // A location picked manually on the map is kept unless the address is being replaced.
            val hadEmpty = lat.value.isBlank() || lon.value.isBlank()
            lat.value = location.latitude.toString()
            lon.value = location.longitude.toString()
            val acc = if (location.hasAccuracy()) " (دقت ±${location.accuracy.toInt()} متر)" else ""
            msg.value = "موقعیت از GPS گرفته شد$acc. در صورت تمایل می‌توانید آن را از نقشه دقیق‌تر کنید و آدرس را ویرایش کنید."
            // The lookup runs after the coordinates are stored; hadEmpty was read before the
            // overwrite, so it tells whether coordinates were missing before this fix.
            scope.launch {
                val place = Geo.reverse(location.latitude, location.longitude)
                if (place != null) {
                    // The address is replaced only when asked to, when coordinates were missing,
                    // or when it is blank, and never with a blank name.
                    if ((replaceAddress || hadEmpty || address.value.isBlank()) && place.displayName.isNotBlank()) {
                        address.value = place.displayName
                    }
                    // Null parts are skipped: province and city both null give an empty string, so
                    // displayName is used.
                    val bits = listOfNotNull(place.province, place.city).joinToString("، ")
                    geoChip.value = if (bits.isNotBlank()) bits else place.displayName
                }
            }
        }
    }
}
