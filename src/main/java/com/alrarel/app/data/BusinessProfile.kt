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
    // Shown by the profile modal.
    @SerializedName("business_description") val businessDescription: String? = null,
    val phone: String? = null,
    val email: String? = null,
    val website: String? = null,
    val address: String? = null,
    val latitude: Double? = null,
    val longitude: Double? = null,
    @SerializedName("social_instagram") val socialInstagram: String? = null,
    @SerializedName("social_telegram") val socialTelegram: String? = null,
    @SerializedName("social_whatsapp") val socialWhatsapp: String? = null,
    @SerializedName("social_eitaa") val socialEitaa: String? = null,
    @SerializedName("social_bale") val socialBale: String? = null,
    @SerializedName("social_rubika") val socialRubika: String? = null,
    @SerializedName("is_verified") val isVerified: Boolean = false,
    @SerializedName("followers_count") val followersCount: Int = 0,
    @SerializedName("following_count") val followingCount: Int = 0,
    @SerializedName("cards_count") val cardsCount: Int = 0,
    @SerializedName("is_following") val isFollowing: Boolean = false,
    @SerializedName("comment_count") val commentCount: Int = 0,
    @SerializedName("comment_rating_average") val commentRatingAverage: Double = 0.0,
    @SerializedName("my_comment") val myComment: MyComment? = null,
    @SerializedName("can_comment") val canComment: Boolean = false,
)
