package com.alrarel.app.data

import com.google.gson.annotations.SerializedName

/** شروط الموقع + حالة قبول المستخدم. */
data class SiteTerms(
    val enabled: Boolean = true,
    val version: Int = 1,
    val title: String? = null,
    val content: String? = null,
    @SerializedName("updated_at") val updatedAt: String? = null,
    @SerializedName("updated_display") val updatedDisplay: String? = null,
    @SerializedName("agree_text") val agreeText: String? = null,
    @SerializedName("checkbox_text") val checkboxText: String? = null,
    @SerializedName("must_agree_message") val mustAgreeMessage: String? = null,
    @SerializedName("gate_designer") val gateDesigner: String? = null,
    @SerializedName("gate_profile") val gateProfile: String? = null,
    // حالة قبول المستخدم
    @SerializedName("needs_accept") val needsAccept: Boolean? = null,
    @SerializedName("accepted_version") val acceptedVersion: Int? = null,
)
