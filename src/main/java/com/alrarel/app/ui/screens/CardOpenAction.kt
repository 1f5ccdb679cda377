/*
 * Wraps a map pin as a no-argument callback that builds a Card from the pin's fields and passes it
 * to onOpenCard.
 */
package com.alrarel.app.ui.screens

import com.alrarel.app.data.Card
import com.alrarel.app.data.MapCard

internal class CardOpenAction(
    val onOpenCard: (Card) -> Unit,
    val pin: MapCard
) : () -> Unit {
    override fun invoke() {
        // A null userId is sent as 0.
        onOpenCard(
            cardStub(
                pin.id,
                pin.userId ?: 0,
                pin.name,
                pin.image,
                pin.phone,
                pin.address,
                pin.latitude,
                pin.longitude
            )
        )
    }
}
