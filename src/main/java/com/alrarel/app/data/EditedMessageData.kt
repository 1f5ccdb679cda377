/*
 * Gson-mapped edited message; every field is nullable and the edit time stays raw text.
 */
package com.alrarel.app.data

import com.google.gson.annotations.SerializedName

data class EditedMessageData(
    val id: Long? = null,
    val message: String? = null,
    @SerializedName("edited_at")
    val editedAt: String? = null
)
