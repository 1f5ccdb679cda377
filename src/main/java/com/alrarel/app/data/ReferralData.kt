/*
 * Holds one referral summary that Gson reads from snake_case JSON keys, nesting two
 * ReferralEconomy blocks (own, network) and two ReferralItem lists.
 */
package com.alrarel.app.data

import com.google.gson.annotations.SerializedName

/**
 * All parameters have defaults, so any key absent from the JSON leaves zero counts, null strings
 * or empty lists.
 */
data class ReferralData(
    val code: String? = null,
    @SerializedName("referral_url") val referralUrl: String? = null,
    @SerializedName("total_referrals") val totalReferrals: Int = 0,
    @SerializedName("completed_referrals") val completedReferrals: Int = 0,
    @SerializedName("total_points_earned") val totalPointsEarned: Int = 0,
    val own: ReferralEconomy? = null,
    val network: ReferralEconomy? = null,
    val referrals: List<ReferralItem> = emptyList(),
    @SerializedName("network_members") val networkMembers: List<ReferralItem> = emptyList(),
)
