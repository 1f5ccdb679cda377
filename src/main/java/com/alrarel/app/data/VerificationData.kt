/*
 * Gson maps this JSON pair of a verified flag and an optional request.
 */
package com.alrarel.app.data

import com.google.gson.annotations.SerializedName

data class VerificationData(
    @SerializedName("is_verified")
    val isVerified: Boolean = false,
    val request: VerificationRequest? = null
)
