/*
 * Shares a card: a supplied callback takes precedence, otherwise sharePlain sends the card's share
 * URL.
 */
package com.alrarel.app.ui

import android.content.Context
import com.alrarel.app.data.Card
import com.alrarel.app.data.shareUrl

internal fun PremiumCardShare(
    onShare: (() -> Unit)?,
    context: Context,
    card: Card,
) {
    if (onShare != null) onShare()
    else sharePlain(context, card.shareUrl())
}
