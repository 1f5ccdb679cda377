/*
 * Value type describing a tile, where icon, iconType and subcategory may be null.
 */
package com.alrarel.app.ui.screens

import com.alrarel.app.data.Subcategory

internal data class JobTile(val id: Long, val name: String, val icon: String?, val iconType: String?, val categoryId: Long, val subcategory: Subcategory?, val hasChildren: Boolean)
