package com.alrarel.app.data

import com.google.gson.annotations.SerializedName

/**
 * کامنت/پاسخ کامنت.
 */
data class PublicComment(
    val id: Long,
    @SerializedName("user_id") val userId: Long = 0,
    val text: String? = null,
    val rating: Int = 0,
    @SerializedName("created_at") val createdAt: String? = null,
    val name: String? = null,
    val image: String? = null,
    @SerializedName("is_mine") val isMine: Boolean = false,
    val replies: List<PublicComment>? = emptyList(),
)
