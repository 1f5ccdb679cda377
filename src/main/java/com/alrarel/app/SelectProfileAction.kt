package com.alrarel.app

import androidx.compose.runtime.MutableState

internal class SelectProfileAction(
    private val openInbox: MutableState<Boolean>,
    private val openProfileId: MutableState<Long?>,
    private val openCardId: MutableState<Long?>,
    private val profileOverCard: MutableState<Boolean>,
) : (Long) -> Unit {
    override fun invoke(profileId: Long) {
        // Closing the inbox keeps the profile from opening beneath it; an open card stays below.
        openInbox.value = false
        openProfileId.value = profileId
        // Opened while a card is open -> lay the profile screen on top of it
        profileOverCard.value = openCardId.value != null
    }
}
