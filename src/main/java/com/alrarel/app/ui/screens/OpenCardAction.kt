/*
 * Binds one card to onOpenCard as a no-argument callback that passes that card each time it is
 * invoked.
 */
package com.alrarel.app.ui.screens

import com.alrarel.app.data.Card

class OpenCardAction(
    private val onOpenCard: (Card) -> Unit,
    private val card: Card
) : () -> Unit {

    override fun invoke() {
        openCard()
    }

    private fun openCard() = onOpenCard(card)
}
