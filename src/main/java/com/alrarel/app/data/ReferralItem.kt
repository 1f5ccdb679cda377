/*
 * Describes one referred user as Gson reads it, with id, name, image, status and creation fields
 * plus credit, order and point totals also found in ReferralEconomy.
 */
package com.alrarel.app.data

import com.google.gson.annotations.SerializedName

/**
 * Unlike ReferralEconomy, depth defaults to 1 when the key is absent, while every other number
 * defaults to zero.
 */
data class ReferralItem(
    @SerializedName("user_id") val userId: Long = 0,
    val name: String? = null,
    val image: String? = null,
    @SerializedName("points_awarded") val pointsAwarded: Int = 0,
    val status: String? = null,
    @SerializedName("created_at") val createdAt: String? = null,
    val depth: Int = 1,
    @SerializedName("bought_credits") val boughtCredits: Int = 0,
    @SerializedName("bought_amount") val boughtAmount: Double = 0.0,
    val orders: Int = 0,
    @SerializedName("earned_points") val earnedPoints: Int = 0,
    val credits: Int = 0,
)
