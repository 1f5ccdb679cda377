/*
 * Opens a card as the top screen: it clears any open profile and its over-card flag, then stores
 * both the card and its id.
 */
package com.alrarel.app

import androidx.compose.runtime.MutableState
import com.alrarel.app.data.Card

internal class SelectCardAction(
    private val openProfileId: MutableState<Long?>,
    private val profileOverCard: MutableState<Boolean>,
    private val openCard: MutableState<Card?>,
    private val openCardId: MutableState<Long?>,
) : (Card) -> Unit {
    override fun invoke(card: Card) {
        openProfileId.value = null
        profileOverCard.value = false
        openCard.value = card
        // SelectProfileAction checks openCardId to decide whether to layer a profile over the
        // card, so it must stay in step with openCard.
        openCardId.value = card.id
    }
}
