/*
 * Opens the profile with the given id and sets profileOverCard, marking that profile as opened
 * over a card.
 */
package com.alrarel.app

import androidx.compose.runtime.MutableState

internal class OpenProfileAndMarkCardAction(
    private val openProfileId: MutableState<Long?>,
    private val profileOverCard: MutableState<Boolean>,
) : (Long) -> Unit {
    override fun invoke(profileId: Long) {
        openProfileId.value = profileId
        profileOverCard.value = true
    }
}
