/*
 * Holds like and dislike counts plus the like type, defaulting to zero and null.
 */
package com.alrarel.app.data

import com.google.gson.annotations.SerializedName

data class LikeResult(
    @SerializedName("likes_count") val likesCount: Int = 0,
    @SerializedName("dislikes_count") val dislikesCount: Int = 0,
    @SerializedName("like_type") val likeType: String? = null,
)
