/*
 * Opens a card chosen from a list, storing both the card and its id, and clears profileOverCard so
 * no profile is marked over it.
 */
package com.alrarel.app

import androidx.compose.runtime.MutableState
import com.alrarel.app.data.Card

internal class SelectListCardAction(
    private val openCard: MutableState<Card?>,
    private val openCardId: MutableState<Long?>,
    private val profileOverCard: MutableState<Boolean>,
) : (Card) -> Unit {
    override fun invoke(card: Card) {
        openCard.value = card
        openCardId.value = card.id
        profileOverCard.value = false
    }
}
