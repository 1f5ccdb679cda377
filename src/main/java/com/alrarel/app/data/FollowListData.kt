/*
 * Wraps one batch of follow-list users; hasMore signals a further batch.
 */
package com.alrarel.app.data

import com.google.gson.annotations.SerializedName

data class FollowListData(
    val users: List<FollowUser> = emptyList(),
    @SerializedName("has_more")
    val hasMore: Boolean = false
)
