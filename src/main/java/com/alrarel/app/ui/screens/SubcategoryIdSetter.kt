package com.alrarel.app.ui.screens

import androidx.compose.runtime.MutableState

class SubcategoryIdSetter(
    private val subcategoryId: MutableState<Long?>,
) : (Long?) -> Unit {
    override fun invoke(v: Long?) {
        // Null is stored too, which clears the selection.
        subcategoryId.value = v
    }
}

/** Stores [id] as the selected subcategory; null clears it. */
internal fun writeSubcategoryId(subcategoryId: MutableState<Long?>, id: Long?) {
    subcategoryId.value = id
}
