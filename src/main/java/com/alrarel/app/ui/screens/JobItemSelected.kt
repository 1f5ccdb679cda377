/*
 * Applies a picked job suggestion. At once it switches off manual mode and the cascade lock,
 * clears both suggestion ids and the hint list, and sets the title to the picked name. It then
 * resolves that name in the background and fills in the title, category ids and path label from
 * the answer.
 */
package com.alrarel.app.ui.screens

import androidx.compose.runtime.MutableState
import com.alrarel.app.data.JobHint
import com.alrarel.app.data.Jobs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class JobItemSelected(
    private val item: JobHint,
    private val scope: CoroutineScope,
    private val jobOtherMode: MutableState<Boolean>,
    private val jobCascadeLocked: MutableState<Boolean>,
    private val suggestCatId: MutableState<Long?>,
    private val suggestSubId: MutableState<Long?>,
    private val jobTitle: MutableState<String>,
    private val jobHints: MutableState<List<JobHint>>,
    private val jobCategoryId: MutableState<Long?>,
    private val jobSubcategoryId: MutableState<Long?>,
    private val jobPath: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        jobOtherMode.value = false
        jobCascadeLocked.value = false
        suggestCatId.value = null
        suggestSubId.value = null
        jobTitle.value = item.name
        jobHints.value = emptyList()
        scope.launch {
            // When resolve yields null, nothing further changes and the immediate updates above
            // stay as they are.
            val r = Jobs.resolve(item.name) ?: return@launch
            // A later pick or edit has changed the title meanwhile: this older answer is dropped.
            if (jobTitle.value != item.name) return@launch
            // A blank resolved title falls back to the picked name.
            jobTitle.value = r.jobTitle.ifBlank { item.name }
            // Ids of zero or below are stored as null. For example, categoryId 0 gives null and
            // categoryId 12 gives 12.
            jobCategoryId.value = r.categoryId.takeIf { id -> id > 0 }
            jobSubcategoryId.value = r.subcategoryId.takeIf { id -> id > 0 }
            jobPath.value =
                buildString {
                    // Path parts are joined with a left arrow. When needsReview and created are
                    // both set, only the review notice is appended.
                    append(r.path.joinToString(" ← "))
                    if (r.needsReview) {
                        append(" — موقتاً در متفرقه؛ پس از تایید مدیر به پیشنهادها اضافه می\u200cشود")
                    } else if (r.created) {
                        append(" (ایجاد شد)")
                    }
                }
        }
    }
}
