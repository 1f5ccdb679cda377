/*
 * Holds one business card record as read from JSON with Gson, where each @SerializedName ties a
 * snake_case key such as "likes_count" to its camelCase property, and unannotated properties like
 * phone or city use their own names as keys.
 */
package com.alrarel.app.data

import com.google.gson.annotations.SerializedName

/**
 * Only id and userId must be passed when a Card is built in Kotlin; every other property falls
 * back to null, zero, false or an empty comment list. The owner profile, the public comments and
 * the logged-in user's own comment arrive as nested objects, and the averages come as their own
 * fields rather than being computed here.
 */
data class Card(
    val id: Long,
    @SerializedName("user_id") val userId: Long,
    @SerializedName("card_name") val cardName: String? = null,
    @SerializedName("card_image") val cardImage: String? = null,
    val phone: String? = null,
    val address: String? = null,
    val description: String? = null,
    val latitude: Double? = null,
    val longitude: Double? = null,
    @SerializedName("likes_count") val likesCount: Int = 0,
    @SerializedName("ratings_count") val ratingsCount: Int = 0,
    @SerializedName("ratings_total") val ratingsTotal: Int = 0,
    @SerializedName("rating_average") val ratingAverage: Double = 0.0,
    val city: String? = null,
    val province: String? = null,
    @SerializedName("business_name") val businessName: String? = null,
    @SerializedName("profile_image") val profileImage: String? = null,
    @SerializedName("is_verified") val isVerified: Boolean = false,
    @SerializedName("is_vip") val isVip: Boolean = false,
    val distance: Double? = null,
    val url: String? = null,
    // Optional hain (default null)
    @SerializedName("category_name") val categoryName: String? = null,
    @SerializedName("subcategory_name") val subcategoryName: String? = null,
    @SerializedName("dislikes_count") val dislikesCount: Int = 0,
    @SerializedName("like_type") val likeType: String? = null,
    @SerializedName("feed_expired") val feedExpired: Boolean = false,
    val owner: BusinessProfile? = null,
    val comments: List<PublicComment>? = emptyList(),
    @SerializedName("comment_count") val commentCount: Int = 0,
    @SerializedName("comment_rating_average") val commentRatingAverage: Double = 0.0,
    // Logged-in user ka apna card-level comment
    @SerializedName("my_comment") val myComment: MyComment? = null,
    @SerializedName("can_comment") val canComment: Boolean = false,
)
