/*
 * Holds an optional message and status returned for a comment.
 */
package com.alrarel.app.data

data class CommentResult(
    val message: String? = null,
    val status: String? = null,
)
