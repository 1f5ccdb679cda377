package com.alrarel.app.data

import com.google.gson.annotations.SerializedName

/**
 * type is "card", "profile" or a plain website. Every parameter has a default, so LinkPreview()
 * builds an empty preview.
 */
data class LinkPreview(
    val type: String? = null,
    @SerializedName("card_id") val cardId: Long? = null,
    @SerializedName("user_id") val userId: Long? = null,
    val url: String = "",
    val title: String? = null,
    val description: String? = null,
    val image: String? = null,
    @SerializedName("site_name") val siteName: String? = null,
    val domain: String? = null,
)
