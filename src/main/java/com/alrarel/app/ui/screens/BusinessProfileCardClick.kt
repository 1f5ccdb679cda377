/*
 * Binds one card to the open callback as a no-argument click handler.
 */
package com.alrarel.app.ui.screens

import com.alrarel.app.data.Card

internal class BusinessProfileCardClick(
    private val onOpenCard: (Card) -> Unit,
    private val card: Card,
) : () -> Unit {
    override fun invoke() {
        onOpenCard(card)
    }
}
