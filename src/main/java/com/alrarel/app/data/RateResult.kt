package com.alrarel.app.data

import com.google.gson.annotations.SerializedName

/**
 * نتیجه ثبت امتیاز.
 *
 * - [points]: امتیازی که «الان» این کاربر داد.
 * - [totalScore] جمع تمام امتیازها، [ratingsCount] تعداد رأی‌دهنده‌ها، [ratingsTotal] تعداد کل امتیازدهی‌ها.
 * - [ratingAverage]: میانگین.
 */
data class RateResult(
    val message: String? = null,
    val points: Int = 0,
    @SerializedName("ratings_count") val ratingsCount: Int = 0,
    @SerializedName("ratings_total") val ratingsTotal: Int = 0,
    @SerializedName("total_score") val totalScore: Int = 0,
    @SerializedName("rating_average") val ratingAverage: Double = 0.0,
    // سکه جدید کاربر.
    val credits: Int = 0,
)
