/*
 * Holds a user's dashboard counters read from JSON, with @SerializedName mapping each snake_case
 * key to a camelCase field.
 */
package com.alrarel.app.data

import com.google.gson.annotations.SerializedName

/**
 * Every counter is an Int defaulting to 0 except ratingAverage, a Double defaulting to 0.0;
 * credits needs no annotation because its key matches its name.
 */
data class DashboardData(
    @SerializedName("total_cards") val totalCards: Int = 0,
    @SerializedName("feed_cards") val feedCards: Int = 0,
    @SerializedName("total_likes") val totalLikes: Int = 0,
    @SerializedName("total_dislikes") val totalDislikes: Int = 0,
    @SerializedName("total_ratings") val totalRatings: Int = 0,
    @SerializedName("rating_average") val ratingAverage: Double = 0.0,
    @SerializedName("total_views") val totalViews: Int = 0,
    @SerializedName("followers_count") val followersCount: Int = 0,
    @SerializedName("following_count") val followingCount: Int = 0,
    val credits: Int = 0,
    @SerializedName("pending_net") val pendingNet: Int = 0,
    @SerializedName("referrals_count") val referralsCount: Int = 0,
    @SerializedName("unread_messages") val unreadMessages: Int = 0,
)
