package com.alrarel.app.data

import com.google.gson.annotations.SerializedName

/** A user pin on the map. */
data class MapUser(
    @SerializedName("profile_image") val profileImage: String? = null,
)
