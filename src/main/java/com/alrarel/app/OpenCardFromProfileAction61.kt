package com.alrarel.app

import androidx.compose.runtime.MutableState

class OpenCardFromProfileAction61(private val openProfileId: MutableState<Long?>, private val profileOverCard: MutableState<Boolean>, private val openCard: MutableState<com.alrarel.app.data.Card?>, private val openCardId: MutableState<Long?>) : (com.alrarel.app.data.Card) -> Unit {
    override fun invoke(it: com.alrarel.app.data.Card) {
        // The open profile and its over-card flag are cleared before the chosen card is shown,
        // keeping card and id in step.
        openProfileId.value = null
        profileOverCard.value = false
        openCard.value = it
        openCardId.value = it.id
    }
}
