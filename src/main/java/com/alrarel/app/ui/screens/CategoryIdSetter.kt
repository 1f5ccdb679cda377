package com.alrarel.app.ui.screens

import androidx.compose.runtime.MutableState

class CategoryIdSetter(
    private val categoryId: MutableState<Long?>,
) : (Long?) -> Unit {
    override fun invoke(v: Long?) {
        // Null is stored too, which clears the selection.
        categoryId.value = v
    }
}

/** Stores [id] as the selected category; null clears it. */
internal fun writeCategoryId(categoryId: MutableState<Long?>, id: Long?) {
    categoryId.value = id
}
