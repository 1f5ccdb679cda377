/*
 * Maps a wallet response from snake_case JSON onto credit, like, dislike, rating and feed-card
 * counts, a message and VIP fields. Gson fills the values and the class only holds them.
 */
package com.alrarel.app.data

import com.google.gson.annotations.SerializedName

/**
 * Every property defaults to 0, false or null, so a payload lacking a key yields that default
 * rather than an error. ratingsTotal and totalRatings bind to two different keys, ratings_total
 * and total_ratings.
 */
data class Wallet(
    val message: String? = null,
    val claimed: Int = 0,
    val credits: Int = 0,
    @SerializedName("credits_from_likes")
    val creditsFromLikes: Int = 0,
    @SerializedName("credits_lost_from_dislikes")
    val creditsLostFromDislikes: Int = 0,
    @SerializedName("pending_likes_credits")
    val pendingLikesCredits: Int = 0,
    @SerializedName("pending_dislikes_credits")
    val pendingDislikesCredits: Int = 0,
    @SerializedName("pending_net")
    val pendingNet: Int = 0,
    @SerializedName("is_vip")
    val isVip: Boolean = false,
    @SerializedName("vip_min_credits")
    val vipMinCredits: Int = 0,
    @SerializedName("feed_card_cost")
    val feedCardCost: Int = 0,
    @SerializedName("total_cards")
    val totalCards: Int = 0,
    @SerializedName("feed_cards")
    val feedCards: Int = 0,
    @SerializedName("total_likes")
    val totalLikes: Int = 0,
    @SerializedName("total_dislikes")
    val totalDislikes: Int = 0,
    @SerializedName("total_ratings")
    val totalRatings: Int = 0,
    @SerializedName("ratings_total")
    val ratingsTotal: Int = 0,
    @SerializedName("estimated_feed_credits_spent")
    val estimatedFeedCreditsSpent: Int = 0,
)
