/*
 * Callback taking a Card that records it and its id as the open card and resets the
 * profile-over-card flag to false.
 */
package com.alrarel.app

import androidx.compose.runtime.MutableState
import com.alrarel.app.data.Card

class OpenCardAction53(private val openCard: MutableState<Card?>, private val openCardId: MutableState<Long?>, private val profileOverCard: MutableState<Boolean>) : (Card) -> Unit {
    override fun invoke(card: Card) {
        openCard.value = card
        openCardId.value = card.id
        profileOverCard.value = false
    }
}
