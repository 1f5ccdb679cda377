/*
 * Switches the job picker into manual mode: it locks the cascade, empties the hint list and
 * replaces the path label with a fixed prompt text.
 */
package com.alrarel.app.ui.screens

import androidx.compose.runtime.MutableState
import com.alrarel.app.data.JobHint

class JobOtherModeOpen(
    private val jobOtherMode: MutableState<Boolean>,
    private val jobCascadeLocked: MutableState<Boolean>,
    private val jobHints: MutableState<List<JobHint>>,
    private val jobPath: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        jobOtherMode.value = true
        jobCascadeLocked.value = true
        jobHints.value = emptyList()
        jobPath.value =
            "گروه و زیرگروه را انتخاب کنید. تا تایید مدیر در متفرقه می\u200cماند."
    }
}
