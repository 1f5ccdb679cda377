/*
 * Optional address parts of a geocoding result, each null when the JSON leaves it out.
 */
package com.alrarel.app.data

import com.google.gson.annotations.SerializedName

data class GeoAddress(
    @SerializedName("city") val city: String? = null,
    @SerializedName("state") val state: String? = null,
    @SerializedName("road") val road: String? = null
)
