package com.alrarel.app

import androidx.compose.runtime.MutableState

class OpenCardLambda(
	private val openCard: MutableState<com.alrarel.app.data.Card?>,
	private val openCardId: MutableState<Long?>,
) : (com.alrarel.app.data.Card) -> Unit {
	override fun invoke(it: com.alrarel.app.data.Card) {
		// Both states come from the same card, so the stored id always matches the stored card.
		openCard.value = it
		openCardId.value = it.id
	}
}
