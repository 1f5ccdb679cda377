/*
 * Zero-argument callback that passes the captured card's id to onEditCard.
 */
package com.alrarel.app.ui.screens

import com.alrarel.app.data.MyCard

internal class EditCardAction(
    private val onEditCard: (Long) -> Unit,
    private val card: MyCard
) : () -> Unit {
    override fun invoke() {
        onEditCard(card.id)
    }
}
