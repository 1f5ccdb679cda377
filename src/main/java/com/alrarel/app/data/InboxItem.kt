/*
 * Holds one inbox entry decoded from JSON by Gson, where @SerializedName maps snake_case keys such
 * as is_read onto camelCase properties.
 */
package com.alrarel.app.data

import com.google.gson.annotations.SerializedName

/**
 * Only id is required; each other field defaults to null, false or zero.
 */
data class InboxItem(
    val id: Long,
    val type: String? = null,
    val title: String? = null,
    val message: String? = null,
    val url: String? = null,
    @SerializedName("is_read") val isRead: Boolean = false,
    val time: String? = null,
    val icon: String? = null,
    @SerializedName("object_type") val objectType: String? = null,
    @SerializedName("object_id") val objectId: Long = 0,
    @SerializedName("actor_id") val actorId: Long = 0,
    @SerializedName("created_at") val createdAt: String? = null,
)
