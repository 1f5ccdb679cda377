/*
 * Holds one verification request as Gson reads it from snake_case JSON. Every property has a
 * default, so a key missing from the payload leaves id at 0, documents empty and the rest null.
 */
package com.alrarel.app.data

import com.google.gson.annotations.SerializedName

/**
 * status is kept as a raw String, so callers compare its text themselves.
 */
data class VerificationRequest(
    val id: Long = 0,
    @SerializedName("full_name")
    val fullName: String? = null,
    @SerializedName("national_id")
    val nationalId: String? = null,
    @SerializedName("business_registration_number")
    val businessRegistrationNumber: String? = null,
    @SerializedName("business_name")
    val businessName: String? = null,
    @SerializedName("business_address")
    val businessAddress: String? = null,
    val phone: String? = null,
    val email: String? = null,
    val documents: List<String> = emptyList(),
    val status: String? = null,
    @SerializedName("admin_notes")
    val adminNotes: String? = null,
    @SerializedName("created_at")
    val createdAt: String? = null,
)
