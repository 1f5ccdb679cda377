/*
 * Returns a MapCard's id, which can serve as that card's key.
 */
package com.alrarel.app.ui.screens

import com.alrarel.app.data.MapCard

internal object MapCardIdKey : Function1<MapCard, Any> {
    override fun invoke(card: MapCard) = card.id
}
