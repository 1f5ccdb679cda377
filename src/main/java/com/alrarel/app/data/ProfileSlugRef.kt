package com.alrarel.app.data

import com.google.gson.annotations.SerializedName

/** { user_id, profile_slug } */
data class ProfileSlugRef(
    @SerializedName("user_id") val userId: Long = 0,
    @SerializedName("profile_slug") val profileSlug: String? = null,
)
