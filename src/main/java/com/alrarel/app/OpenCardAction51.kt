package com.alrarel.app

import androidx.compose.runtime.MutableState

class OpenCardAction51(private val openCard: MutableState<com.alrarel.app.data.Card?>, private val openCardId: MutableState<Long?>, private val profileOverCard: MutableState<Boolean>) : (com.alrarel.app.data.Card) -> Unit {
    override fun invoke(it: com.alrarel.app.data.Card) {
        // Card and id are set together, and any profile shown over it is dropped.
        openCard.value = it
        openCardId.value = it.id
        profileOverCard.value = false
    }
}
