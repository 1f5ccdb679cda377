/*
 * Wraps a category-id state as a callback passing each new id to writeCategoryId.
 */
package com.alrarel.app.ui.screens

import androidx.compose.runtime.MutableState

private class CategorySetter(
    private val categoryId: MutableState<Long?>
) : (Long?) -> Unit {
    override fun invoke(id: Long?) {
        writeCategoryId(categoryId, id)
    }
}
