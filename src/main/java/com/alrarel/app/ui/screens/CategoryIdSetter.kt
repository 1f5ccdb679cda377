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
