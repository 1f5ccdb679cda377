/*
 * Card callback that first clears the open profile id and the profile-over-card flag, then records
 * the card and its id as the open card.
 */
package com.alrarel.app

import androidx.compose.runtime.MutableState
import com.alrarel.app.data.Card

class OpenCardFromProfileAction60(private val openProfileId: MutableState<Long?>, private val profileOverCard: MutableState<Boolean>, private val openCard: MutableState<Card?>, private val openCardId: MutableState<Long?>) : (Card) -> Unit {
    override fun invoke(card: Card) {
        openProfileId.value = null
        profileOverCard.value = false
        openCard.value = card
        openCardId.value = card.id
    }
}
