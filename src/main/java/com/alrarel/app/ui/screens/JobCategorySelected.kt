/*
 * Handles a category pick in manual job choosing: it locks the cascade, turns manual mode on and
 * stores the picked id, which may be null.
 */
package com.alrarel.app.ui.screens

import androidx.compose.runtime.MutableState

class JobCategorySelected(
    private val jobCascadeLocked: MutableState<Boolean>,
    private val jobOtherMode: MutableState<Boolean>,
    private val jobCategoryId: MutableState<Long?>,
    private val jobSubcategoryId: MutableState<Long?>,
) : (Long?) -> Unit {
    override fun invoke(id: Long?) {
        jobCascadeLocked.value = true
        jobOtherMode.value = true
        jobCategoryId.value = id
        // Any subcategory chosen under the previous category is cleared, so a new one must be
        // picked.
        jobSubcategoryId.value = null
    }
}
