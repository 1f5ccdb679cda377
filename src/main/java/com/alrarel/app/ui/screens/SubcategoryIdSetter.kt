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
