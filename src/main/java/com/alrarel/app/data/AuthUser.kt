/*
 * User record carried inside an authentication response; Gson maps snake_case keys onto
 * properties, and only id has no default value.
 */
package com.alrarel.app.data

import com.google.gson.annotations.SerializedName

data class AuthUser(
    val id: Long,
    @SerializedName("display_name") val displayName: String? = null,
    val username: String? = null,
    val phone: String? = null,
    @SerializedName("needs_terms") val needsTerms: Boolean? = null,
    @SerializedName("is_verified") val isVerified: Boolean = false
)
