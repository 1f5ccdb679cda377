/*
 * Holds an account as Gson reads it from JSON, mapping snake_case keys by name; a response may
 * nest the account under account or carry only message.
 */
package com.alrarel.app.data

import com.google.gson.annotations.SerializedName

data class AccountData(
    val message: String? = null,
    val id: Long = 0,
    val username: String? = null,
    val email: String? = null,
    @SerializedName("display_name") val displayName: String? = null,
    val phone: String? = null,
    @SerializedName("avatar_url") val avatarUrl: String? = null,
    @SerializedName("registered_at") val registeredAt: String? = null,
    val account: AccountData? = null,
)
