/*
 * Holds one card template's colours and logo side, with Gson mapping the snake_case JSON keys onto
 * camelCase properties.
 */
package com.alrarel.app.data

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so a missing key leaves an empty string or list, and logoSide
 * falls back to left.
 */
data class CardTemplate(
    val id: String = "",
    val name: String = "",
    val bg: List<String> = emptyList(),
    val accent: String = "",
    @SerializedName("name_color") val nameColor: String = "",
    @SerializedName("desc_color") val descColor: String = "",
    @SerializedName("phone_color") val phoneColor: String = "",
    @SerializedName("address_color") val addressColor: String = "",
    @SerializedName("logo_side") val logoSide: String = "left"
)
