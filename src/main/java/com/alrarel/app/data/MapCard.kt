package com.alrarel.app.data

import com.google.gson.annotations.SerializedName

/**
 * A card pin on the map. userId may be missing; callers turn null into 0.
 */
data class MapCard(
    val id: Long = 0,
    @SerializedName("user_id") val userId: Long? = null,
    @SerializedName("card_name") val name: String? = null,
    val image: String? = null,
    val phone: String? = null,
    val address: String? = null,
    val latitude: Double? = null,
    val longitude: Double? = null,
)
