/*
 * Pairs a category with an optional subcategory, its path and an integer score.
 */
package com.alrarel.app.data

data class JobTreeMatch(
    val categoryId: Long,
    val subcategoryId: Long? = null,
    val path: List<String> = emptyList(),
    val score: Int = 0
)
