/*
 * Handles the save-profile press by checking two preconditions before starting the save on the
 * given scope. First, the slug check result must not be a negative answer. Second, latitude and
 * longitude must both parse to nonzero numbers. Either failure writes a message into msg and
 * stops. When both pass, saveProfileBlock wraps saveProfile in a coroutine body and hands it the
 * state holders themselves rather than their current values.
 */
package com.alrarel.app.ui.screens

import androidx.compose.runtime.MutableState
import com.alrarel.app.data.AlrarelApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Holds every form state holder so that one instance can serve as a no-argument click callback.
 * The api, onNeedTerms and savedCardImage are only forwarded to saveProfile.
 */
class SaveProfileClick(
    private val scope: CoroutineScope,
    private val slugStatus: MutableState<Pair<Boolean, String>?>,
    private val msg: MutableState<String?>,
    private val lat: MutableState<String>,
    private val lon: MutableState<String>,
    private val saving: MutableState<Boolean>,
    private val website: MutableState<String>,
    private val name: MutableState<String>,
    private val desc: MutableState<String>,
    private val phone: MutableState<String>,
    private val email: MutableState<String>,
    private val address: MutableState<String>,
    private val profileImage: MutableState<String>,
    private val instagram: MutableState<String>,
    private val telegram: MutableState<String>,
    private val whatsapp: MutableState<String>,
    private val eitaa: MutableState<String>,
    private val bale: MutableState<String>,
    private val rubika: MutableState<String>,
    private val jobTitle: MutableState<String>,
    private val selectedTemplate: MutableState<String>,
    private val slug: MutableState<String>,
    private val jobOtherMode: MutableState<Boolean>,
    private val jobCascadeLocked: MutableState<Boolean>,
    private val jobCategoryId: MutableState<Long?>,
    private val jobSubcategoryId: MutableState<Long?>,
    private val jobPath: MutableState<String>,
    private val api: AlrarelApi,
    private val onNeedTerms: () -> Unit,
    private val savedCardImage: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        val st = slugStatus.value
        // A null status lets the save go on. Only a status whose first element is not true blocks
        // it, and that status's second element is shown in the message.
        if (st != null && st.first != true) {
            msg.value = "نشانی صفحه آزاد نیست: ${st.second}"
            return
        }
        // Unparsable or empty coordinates become 0.0, so they fail the next check just like an
        // explicit zero. For example, lat "35.7" with lon "" gives lonVal 0.0 and stops the save.
        val latVal = lat.value.toDoubleOrNull() ?: 0.0
        val lonVal = lon.value.toDoubleOrNull() ?: 0.0
        if (latVal == 0.0 || lonVal == 0.0) {
            msg.value =
                "انتخاب موقعیت کسب\u200cوکار روی نقشه الزامی است. " +
                    "لطفاً با «موقعیت فعلی GPS» یا «انتخاب از نقشه» موقعیت را مشخص کنید."
            return
        }
        // The returned Job is not kept, so this handler cannot cancel or await the save it starts.
        // The arguments follow saveProfileBlock's parameter order, which differs from the
        // constructor order: lat and lon come after selectedTemplate.
        scope.launch(
            block = saveProfileBlock(
                saving, msg, website,
                name, desc, phone, email,
                address, profileImage,
                instagram, telegram, whatsapp, eitaa, bale, rubika,
                jobTitle, selectedTemplate,
                lat, lon, slug, jobOtherMode, jobCascadeLocked,
                jobCategoryId, jobSubcategoryId, jobPath, api,
                onNeedTerms, savedCardImage,
            ),
        )
    }
}

/** The save coroutine: runs [saveProfile] with the same state holders. */
internal fun saveProfileBlock(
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
    jobPath: MutableState<String>,
    api: AlrarelApi,
    onNeedTerms: () -> Unit,
    savedCardImage: MutableState<String?>,
): suspend CoroutineScope.() -> Unit = {
    saveProfile(
        saving, msg, website, name, desc, phone, email, address, profileImage,
        instagram, telegram, whatsapp, eitaa, bale, rubika, jobTitle, selectedTemplate,
        lat, lon, slug, jobOtherMode, jobCascadeLocked, jobCategoryId, jobSubcategoryId, jobPath,
        api, onNeedTerms, savedCardImage,
    )
}
