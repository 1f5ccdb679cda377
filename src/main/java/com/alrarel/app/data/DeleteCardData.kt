/*
 * Deletion result: an optional message plus the credit count read from new_credits.
 */
package com.alrarel.app.data

import com.google.gson.annotations.SerializedName

data class DeleteCardData(
    val message: String? = null,
    @SerializedName("new_credits") val newCredits: Int = 0,
)
