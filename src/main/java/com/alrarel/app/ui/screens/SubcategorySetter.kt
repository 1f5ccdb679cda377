/*
 * Wraps a subcategory-id state as a callback passing each new id to writeSubcategoryId.
 */
package com.alrarel.app.ui.screens

import androidx.compose.runtime.MutableState

private class SubcategorySetter(
    private val subcategoryId: MutableState<Long?>
) : (Long?) -> Unit {
    override fun invoke(id: Long?) {
        writeSubcategoryId(subcategoryId, id)
    }
}
