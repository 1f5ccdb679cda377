/*
 * Place record decoded by Gson from the geocoding backend, used both for reverse lookups and for
 * each suggestion item. Geo.reverse treats success=false as no result, and the coordinates stay
 * null when missing.
 */
package com.alrarel.app.data

import com.google.gson.annotations.SerializedName

data class GeoPlace(
    @SerializedName("success") val success: Boolean = false,
    @SerializedName("display_name") val displayName: String = "",
    @SerializedName("name") val name: String = "",
    @SerializedName("lat") val lat: Double? = null,
    @SerializedName("lon") val lon: Double? = null,
    @SerializedName("province") val province: String? = null,
    @SerializedName("city") val city: String? = null,
    @SerializedName("address") val address: GeoAddress? = null
)
