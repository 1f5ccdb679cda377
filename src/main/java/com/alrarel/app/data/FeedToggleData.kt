/*
 * Carries the reply to switching feed visibility, reporting credit movements alongside the
 * resulting show_in_feed state.
 */
package com.alrarel.app.data

import com.google.gson.annotations.SerializedName

/**
 * Credit counts default to zero when absent, while feedRemainingDays stays null instead.
 */
data class FeedToggleData(
    val message: String? = null,
    @SerializedName("show_in_feed")
    val showInFeed: Boolean = false,
    @SerializedName("remaining_credits")
    val remainingCredits: Int = 0,
    @SerializedName("refunded_credits")
    val refundedCredits: Int = 0,
    @SerializedName("deducted_credits")
    val deductedCredits: Int = 0,
    @SerializedName("used_credits")
    val usedCredits: Int = 0,
    @SerializedName("feed_remaining_days")
    val feedRemainingDays: Int? = null
)
