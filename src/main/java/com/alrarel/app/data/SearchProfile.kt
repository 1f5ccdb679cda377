/*
 * Holds one profile record parsed by Gson, mapping snake_case JSON keys to properties. Absent keys
 * keep the defaults: id zero, null text fields and not verified.
 */
package com.alrarel.app.data

import com.google.gson.annotations.SerializedName

data class SearchProfile(
    @SerializedName("user_id") val userId: Long = 0L,
    @SerializedName("display_name") val displayName: String? = null,
    @SerializedName("business_name") val businessName: String? = null,
    @SerializedName("business_description") val businessDescription: String? = null,
    val phone: String? = null,
    val address: String? = null,
    @SerializedName("profile_image") val profileImage: String? = null,
    @SerializedName("is_verified") val isVerified: Boolean = false,
)
