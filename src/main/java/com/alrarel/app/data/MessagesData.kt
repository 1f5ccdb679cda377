/*
 * Holds a page of chat messages and an optional has_more flag.
 */
package com.alrarel.app.data

import com.google.gson.annotations.SerializedName

data class MessagesData(val messages: List<ChatMessage> = emptyList(), @SerializedName("has_more") val hasMore: Boolean? = null)
