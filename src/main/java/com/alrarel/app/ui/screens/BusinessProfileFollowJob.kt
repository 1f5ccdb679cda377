package com.alrarel.app.ui.screens

import androidx.compose.runtime.MutableState
import com.alrarel.app.data.BusinessProfile
import com.alrarel.app.data.AlrarelApi

// Follows the profile, then reloads it; keeps the given profile if the reload fails.
internal class BusinessProfileFollowJob(
    private val profile: BusinessProfile,
    private val api: AlrarelApi,
    private val profileState: MutableState<BusinessProfile?>,
) {
    suspend operator fun invoke() {
        // A failed follow is ignored; the reload still runs, so the screen shows whatever the
        // server reports.
        runCatching { api.follow(profile.userId) }
        profileState.value = runCatching { api.profile(profile.userId).data }.getOrNull() ?: profile
    }
}
