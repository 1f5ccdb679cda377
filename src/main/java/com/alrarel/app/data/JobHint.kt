/*
 * Describes one job suggestion decoded by Gson; JobSuggestWrap carries a list of these, and
 * @SerializedName maps the snake_case keys.
 */
package com.alrarel.app.data

import com.google.gson.annotations.SerializedName

/**
 * Every field has a default; parentId may stay null, and leaf starts true.
 */
data class JobHint(
    val id: Long = 0,
    val name: String = "",
    val matched: String? = null,
    @SerializedName("category_id") val categoryId: Long = 0,
    val category: String? = null,
    @SerializedName("parent_id") val parentId: Long? = null,
    val path: List<String> = emptyList(),
    val score: Double = 0.0,
    val other: Boolean = false,
    val leaf: Boolean = true
)
