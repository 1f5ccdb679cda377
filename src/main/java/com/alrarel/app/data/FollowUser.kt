/*
 * Maps one user entry in a follow list; userId is the only field without a default, while the
 * display fields are optional.
 */
package com.alrarel.app.data

import com.google.gson.annotations.SerializedName

/**
 * isVerified and isFollowing default to false.
 */
data class FollowUser(
    @SerializedName("user_id")
    val userId: Long,
    @SerializedName("display_name")
    val displayName: String? = null,
    val username: String? = null,
    @SerializedName("profile_image")
    val profileImage: String? = null,
    @SerializedName("profile_slug")
    val profileSlug: String? = null,
    @SerializedName("is_verified")
    val isVerified: Boolean = false,
    @SerializedName("is_following")
    val isFollowing: Boolean = false
)
