package com.alrarel.app.data

import com.google.gson.annotations.SerializedName

/**
 * در صورت موفقیت لینک دانلود و credits به‌روز در fields موجود است.
 */
data class PrintCardData(
    @SerializedName("download_url") val downloadUrl: String? = null,
    val charged: Int = 0,
    val cost: Int = 0,
    val credits: Int = 0,
    @SerializedName("already_paid") val alreadyPaid: Boolean = false,
    val message: String? = null,
)
