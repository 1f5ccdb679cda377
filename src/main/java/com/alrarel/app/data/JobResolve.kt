/*
 * Holds the outcome of resolving a job title, decoded by Gson with @SerializedName mapping the
 * snake_case keys.
 */
package com.alrarel.app.data

import com.google.gson.annotations.SerializedName

/**
 * Every field has a default, so success stays false and path empty unless set.
 */
data class JobResolve(
    val success: Boolean = false,
    val created: Boolean = false,
    @SerializedName("category_id") val categoryId: Long = 0,
    @SerializedName("subcategory_id") val subcategoryId: Long = 0,
    @SerializedName("job_title") val jobTitle: String = "",
    val canonical: String? = null,
    val path: List<String> = emptyList(),
    @SerializedName("needs_review") val needsReview: Boolean = false
)
