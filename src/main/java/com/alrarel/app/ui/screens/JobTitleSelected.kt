/*
 * Takes a typed job title. It switches off manual mode and the cascade lock and stores the text
 * unchanged, while category ids keep their values.
 */
package com.alrarel.app.ui.screens

import androidx.compose.runtime.MutableState

class JobTitleSelected(
    private val jobCascadeLocked: MutableState<Boolean>,
    private val jobOtherMode: MutableState<Boolean>,
    private val jobTitle: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        jobCascadeLocked.value = false
        jobOtherMode.value = false
        jobTitle.value = it
    }
}
