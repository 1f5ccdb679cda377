/*
 * Models one feed page holding cards and search profiles, plus page number, page size and optional
 * totals for paging.
 */
package com.alrarel.app.data

import com.google.gson.annotations.SerializedName

data class FeedData(
    val cards: List<Card> = emptyList(),
    val profiles: List<SearchProfile> = emptyList(),
    val page: Int = 1,
    @SerializedName("per_page")
    val perPage: Int = 20,
    val total: Int? = null,
    @SerializedName("total_pages")
    val totalPages: Int? = null
)
