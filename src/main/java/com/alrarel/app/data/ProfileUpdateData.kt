package com.alrarel.app.data

import com.google.gson.annotations.SerializedName

/**
 * Response data for a profile update.
 */
data class ProfileUpdateData(
    val message: String? = null,
    @SerializedName("profile_url") val profileUrl: String? = null,
    val profile: OwnProfile? = null,
)
