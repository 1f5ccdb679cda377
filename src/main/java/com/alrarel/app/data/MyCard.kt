/*
 * Describes one card as decoded from JSON with Gson. @SerializedName maps snake_case keys such as
 * card_name or print_paid onto the camelCase properties, and unannotated properties like phone or
 * url use their own names as keys. Feed, moderation, rating and print fields all sit on this one
 * flat record.
 */
package com.alrarel.app.data

import com.google.gson.annotations.SerializedName

/**
 * Only id lacks a default, so a card built in code starts with moderationStatus "approved", zero
 * counts and false flags.
 */
data class MyCard(
    val id: Long,
    @SerializedName("card_name") val cardName: String? = null,
    @SerializedName("card_image") val cardImage: String? = null,
    val phone: String? = null,
    val address: String? = null,
    val city: String? = null,
    val province: String? = null,
    val description: String? = null,
    @SerializedName("show_in_feed") val showInFeed: Boolean = false,
    @SerializedName("requested_show_in_feed") val requestedShowInFeed: Boolean = false,
    @SerializedName("pending_reason") val pendingReason: String? = null,
    @SerializedName("moderation_status") val moderationStatus: String? = "approved",
    @SerializedName("likes_count") val likesCount: Int = 0,
    @SerializedName("dislikes_count") val dislikesCount: Int = 0,
    @SerializedName("ratings_count") val ratingsCount: Int = 0,
    @SerializedName("ratings_total") val ratingsTotal: Int = 0,
    @SerializedName("rating_average") val ratingAverage: Double = 0.0,
    @SerializedName("feed_remaining_days") val feedRemainingDays: Int? = null,
    val url: String? = null,
    @SerializedName("created_at") val createdAt: String? = null,
    @SerializedName("is_verified") val isVerified: Boolean = false,
    @SerializedName("is_default") val isDefault: Boolean = false,
    @SerializedName("print_status") val printStatus: String? = null,
    @SerializedName("print_paid") val printPaid: Boolean = false
)
