package com.alrarel.app.ui.screens

import androidx.compose.runtime.MutableState
import com.alrarel.app.data.AlrarelApi
import com.alrarel.app.data.Jobs
import com.alrarel.app.data.apiMessage
import com.alrarel.app.data.isTermsGateText

internal suspend fun saveProfile(
    saving: MutableState<Boolean>,
    msg: MutableState<String?>,
    website: MutableState<String>,
    name: MutableState<String>,
    desc: MutableState<String>,
    phone: MutableState<String>,
    email: MutableState<String>,
    address: MutableState<String>,
    profileImage: MutableState<String>,
    instagram: MutableState<String>,
    telegram: MutableState<String>,
    whatsapp: MutableState<String>,
    eitaa: MutableState<String>,
    bale: MutableState<String>,
    rubika: MutableState<String>,
    jobTitle: MutableState<String>,
    selectedTemplate: MutableState<String>,
    lat: MutableState<String>,
    lon: MutableState<String>,
    slug: MutableState<String>,
    jobOtherMode: MutableState<Boolean>,
    jobCascadeLocked: MutableState<Boolean>,
    jobCategoryId: MutableState<Long?>,
    jobSubcategoryId: MutableState<Long?>,
    jobPath: MutableState<String?>,
    api: AlrarelApi,
    onNeedTerms: () -> Unit,
    savedCardImage: MutableState<String?>,
) {
    saving.value = true
    msg.value = null
    var websiteNorm = website.value.trim()
    // Add a scheme when the user typed a bare host
    if (websiteNorm.isNotEmpty() && !websiteNorm.startsWith("http://") && !websiteNorm.startsWith("https://")) {
        websiteNorm = "https://$websiteNorm"
    }
    val body =
        mutableMapOf<String, Any?>(
            "business_name" to name.value.trim(),
            "business_description" to desc.value,
            "phone" to phone.value.trim(),
            "email" to email.value.trim(),
            "website" to websiteNorm,
            "address" to address.value,
            "profile_image" to profileImage.value,
            "social_instagram" to instagram.value.trim(),
            "social_telegram" to telegram.value.trim(),
            "social_whatsapp" to whatsapp.value.trim(),
            "social_eitaa" to eitaa.value.trim(),
            "social_bale" to bale.value.trim(),
            "social_rubika" to rubika.value.trim(),
            "default_feed_enabled" to true,
            "job_title" to jobTitle.value.trim(),
            "default_card_template" to selectedTemplate.value,
        )
    // Coordinates that do not parse as numbers are left out of the request.
    lat.value.toDoubleOrNull()?.let { body["latitude"] = it }
    lon.value.toDoubleOrNull()?.let { body["longitude"] = it }
    if (slug.value.isNotBlank()) body["profile_slug"] = slug.value.trim()

    val jj = if (jobTitle.value.trim().isBlank()) null else
        Jobs.resolve(
            jobTitle.value.trim(),
            jobOtherMode.value || jobCascadeLocked.value,
            jobCategoryId.value,
            jobSubcategoryId.value,
        )
    // With the cascade locked, the resolved result is never written back, so the typed title and
    // current ids are sent unchanged.
    if (jj != null && !jobCascadeLocked.value) {
        // A result that needs review leaves the title, ids and path as the user set them.
        if (!jj.needsReview) {
            jobTitle.value = jj.jobTitle.ifBlank { jobTitle.value }
            // Only a positive resolved id replaces the current one; zero or negative keeps the
            // existing choice.
            jobCategoryId.value = if (jj.categoryId > 0) jj.categoryId else jobCategoryId.value
            jobSubcategoryId.value = if (jj.subcategoryId > 0) jj.subcategoryId else jobSubcategoryId.value
            jobPath.value = jj.path.joinToString(" ← ")
            body["job_title"] = jobTitle.value.trim()
        }
    }
    // A missing category or subcategory is sent as 0 rather than omitted.
    body["default_category_id"] = jobCategoryId.value ?: 0L
    body["default_subcategory_id"] = jobSubcategoryId.value ?: 0L
    // Any thrown error is turned into a failure result, and saving is reset before either branch
    // runs.
    val res = runCatching { api.updateProfile(body) }
    saving.value = false
    res.fold(
        onSuccess = { env ->
            val d = env.data
            val text = d?.message
            if (!env.success && text.isTermsGateText()) {
                onNeedTerms()
            } else {
                msg.value = text ?: if ((env.success)) "پروفایل به‌روزرسانی شد" else "خطا در ذخیره"
                // The stored card image changes only when the reply has a non-blank one.
                d?.profile?.defaultCardImage?.takeIf { it.isNotBlank() }?.let { savedCardImage.value = it }
            }
        },
        onFailure = { e ->
            val m = e.apiMessage("خطا در ذخیره (مقادیر را بررسی کنید)")
            if (m.isTermsGateText()) {
                onNeedTerms()
            } else {
                msg.value = m
            }
        },
    )
}
