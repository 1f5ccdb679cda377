package com.alrarel.app

import androidx.compose.runtime.MutableState

/**
 * Opens a user's profile. profileOverCard records whether a card was open underneath at that
 * moment.
 */
internal class OpenProfileFromCard(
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
