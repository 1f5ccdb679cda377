/*
 * A Gson-mapped category with its subcategories; since every field has a default, absent JSON
 * fields keep those defaults.
 */
package com.alrarel.app.data

import com.google.gson.annotations.SerializedName

data class Category(
    val id: Long = 0L,
    val name: String = "",
    val slug: String? = null,
    val icon: String? = null,
    @SerializedName("icon_type") val iconType: String? = null,
    val subcategories: List<Subcategory> = emptyList(),
)
