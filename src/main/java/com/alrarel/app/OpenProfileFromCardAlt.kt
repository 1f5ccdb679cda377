package com.alrarel.app

import androidx.compose.runtime.MutableState

/**
 * This matches OpenProfileFromCard line for line. Keep the two in step when either one changes.
 */
internal class OpenProfileFromCardAlt(
    private val openProfileId: MutableState<Long?>,
    private val openCardId: MutableState<Long?>,
    private val profileOverCard: MutableState<Boolean>,
) : Function1<Long, Unit> {
    override fun invoke(userId: Long) {
        openProfileId.value = userId
        /* While one of our own cards is open, the profile is shown over it. */
        profileOverCard.value = openCardId.value != null
    }
}
