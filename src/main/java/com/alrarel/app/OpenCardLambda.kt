/*
 * Callback that opens a card by storing both the Card object and its id.
 */
package com.alrarel.app

import androidx.compose.runtime.MutableState
import com.alrarel.app.data.Card

class OpenCardLambda(
	private val openCard: MutableState<Card?>,
	private val openCardId: MutableState<Long?>,
) : (Card) -> Unit {
	override fun invoke(card: Card) {
		openCard.value = card
		openCardId.value = card.id
	}
}
