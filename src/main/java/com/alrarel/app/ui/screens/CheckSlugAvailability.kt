/*
 * Validates the typed slug locally, then asks the API whether it is free. Progress and a verdict
 * pair are published into Compose state, and a null verdict hides any message.
 */
package com.alrarel.app.ui.screens

import androidx.compose.runtime.MutableState
import com.alrarel.app.data.AlrarelApi
import com.alrarel.app.data.OwnProfile
import kotlinx.coroutines.delay
import java.util.Locale

internal suspend fun checkSlugAvailability(
    slug: MutableState<String>,
    loaded: MutableState<OwnProfile?>,
    slugChecking: MutableState<Boolean>,
    slugStatus: MutableState<Pair<Boolean, String>?>,
    api: AlrarelApi
) {
    val raw = slug.value.trim().lowercase(Locale.ROOT)
    // Removes characters outside a-z, 0-9, _ and -, so "My Slug" becomes raw "my slug" and desired
    // "myslug"; that mismatch triggers the rejection below.
    val desired = raw.replace(Regex("[^a-z0-9_-]"), "")
    if (raw.isEmpty()) {
        slugChecking.value = false
        slugStatus.value = null
        return
    }
    // An unchanged slug needs no server check, so the status is cleared.
    if (desired == (loaded.value?.profileSlug ?: "")) {
        slugChecking.value = false
        slugStatus.value = null
        return
    }
    if (desired != raw) {
        slugChecking.value = false
        slugStatus.value = false to "فقط حروف انگلیسی کوچک، عدد، - و _ مجاز است"
        return
    }
    slugChecking.value = true
    // Debounce typing before asking the server
    delay(450)
    // An exception or a null reply becomes null, which clears the status instead of reporting the
    // slug as taken.
    val response = runCatching { api.slugAvailable(desired) }.getOrNull()
    slugChecking.value = false
    slugStatus.value = when {
        response?.success == true && response.data?.available == true ->
            true to "این نشانی آزاد است"
        response?.success == true ->
            false to (response.data?.reason?.takeIf { it.isNotBlank() } ?: "این نشانی آزاد نیست")
        else -> null
    }
}
