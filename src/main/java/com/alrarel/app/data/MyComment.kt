/*
 * Holds one comment, and every field has a default.
 */
package com.alrarel.app.data

data class MyComment(
    val id: Long = 0,
    val text: String? = null,
    val rating: Int = 0,
    val status: String? = null
)
