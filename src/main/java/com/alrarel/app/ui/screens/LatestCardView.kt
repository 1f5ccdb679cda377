/*
 * Thin wrapper that passes the feed's open and like callbacks, unchanged, to the shared card list
 * item.
 */
package com.alrarel.app.ui.screens

import androidx.compose.runtime.Composable
import com.alrarel.app.data.Card
import com.alrarel.app.ui.PremiumCardItem

/** A feed row: the card as a list item whose action button likes it. */
@Composable
internal fun LatestCardView(card: Card, onOpen: () -> Unit, onLike: () -> Unit) {
    PremiumCardItem(card, onAction = onLike, onOpen = onOpen)
}
