/*
 * Records a subcategory pick in manual mode and locks the cascade. Unlike the category handler, it
 * leaves the category id untouched.
 */
package com.alrarel.app.ui.screens

import androidx.compose.runtime.MutableState

class JobSubcategorySelected(
    private val jobCascadeLocked: MutableState<Boolean>,
    private val jobOtherMode: MutableState<Boolean>,
    private val jobSubcategoryId: MutableState<Long?>,
) : (Long?) -> Unit {
    override fun invoke(id: Long?) {
        jobCascadeLocked.value = true
        jobOtherMode.value = true
        jobSubcategoryId.value = id
    }
}
