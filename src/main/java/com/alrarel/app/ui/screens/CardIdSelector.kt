/*
 * Returns the card's id for any parameter that expects a (Card) -> Any function.
 */
package com.alrarel.app.ui.screens

import com.alrarel.app.data.Card

object CardIdSelector : (Card) -> Any {
    override fun invoke(card: Card): Any = card.id
}
