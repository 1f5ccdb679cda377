/*
 * Authentication response parsed by Gson: a nullable token and user, plus optional new-account and
 * terms flags mapped from snake_case keys.
 */
package com.alrarel.app.data

import com.google.gson.annotations.SerializedName

data class AuthData(
    val token: String?,
    val user: AuthUser?,
    @SerializedName("is_new") val isNew: Boolean? = null,
    @SerializedName("needs_terms") val needsTerms: Boolean? = null,
    @SerializedName("terms_version") val termsVersion: Int? = null
)
