/*
 * Groups the credit, amount, order and point totals of one ReferralEconomy block, read by Gson
 * from snake_case JSON keys.
 */
package com.alrarel.app.data

import com.google.gson.annotations.SerializedName

/**
 * A key absent from the JSON leaves that total at zero.
 */
data class ReferralEconomy(
    @SerializedName("bought_credits") val boughtCredits: Int = 0,
    @SerializedName("bought_amount") val boughtAmount: Double = 0.0,
    val orders: Int = 0,
    @SerializedName("earned_points") val earnedPoints: Int = 0,
    val credits: Int = 0,
    @SerializedName("referral_points") val referralPoints: Int = 0,
    val direct: Int = 0,
    val network: Int = 0,
    val depth: Int = 0,
)
