/*
 * Describes one subcategory decoded by Gson, with snake_case keys mapped by SerializedName;
 * children reuses the type, so a nested tree decodes recursively.
 */
package com.alrarel.app.data

import com.google.gson.annotations.SerializedName

data class Subcategory(
    val id: Long = 0L,
    @SerializedName("category_id") val categoryId: Long = 0L,
    @SerializedName("parent_id") val parentId: Long? = null,
    val name: String = "",
    val slug: String? = null,
    val icon: String? = null,
    @SerializedName("icon_type") val iconType: String? = null,
    // زیرشاخه‌های تودرتو
    val children: List<Subcategory> = emptyList()
)
