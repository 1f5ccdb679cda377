package com.alrarel.app.data

import com.google.gson.annotations.SerializedName

/**
 * Public business profile, also embedded as a card's owner. Every parameter has a default, so Gson
 * keeps these defaults for absent keys.
 */
data class BusinessProfile(
    @SerializedName("user_id") val userId: Long = 0,
    @SerializedName("business_name") val businessName: String? = null,
    @SerializedName("display_name") val displayName: String? = null,
    @SerializedName("profile_image") val profileImage: String? = null,
    @SerializedName("profile_slug") val profileSlug: String? = null,
    @SerializedName("profile_url") val profileUrl: String? = null,
    val comments: List<PublicComment>? = emptyList(),
    val cards: List<Card> = emptyList(),
)
