/*
 * Callback that stores the given id as the open profile and resets the profile-over-card flag to
 * false.
 */
package com.alrarel.app

import androidx.compose.runtime.MutableState

class OpenProfileAction57(private val openProfileId: MutableState<Long?>, private val profileOverCard: MutableState<Boolean>) : (Long) -> Unit {
    override fun invoke(profileId: Long) {
        openProfileId.value = profileId
        profileOverCard.value = false
    }
}
