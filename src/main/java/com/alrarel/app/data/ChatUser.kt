/*
 * Holds a chat participant's profile. The SerializedName annotations bind its fields to snake_case
 * JSON keys for Gson.
 */
package com.alrarel.app.data

import com.google.gson.annotations.SerializedName

data class ChatUser(
    @SerializedName("user_id") val userId: Long,
    val name: String? = null,
    val username: String? = null,
    val phone: String? = null,
    @SerializedName("profile_image") val profileImage: String? = null,
    @SerializedName("business_name") val businessName: String? = null,
    @SerializedName("business_image") val businessImage: String? = null,
    @SerializedName("profile_slug") val profileSlug: String? = null,
    @SerializedName("is_online") val isOnline: Boolean = false,
    @SerializedName("is_verified") val isVerified: Boolean = false,
)
