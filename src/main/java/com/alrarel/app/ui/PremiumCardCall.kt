/*
 * Opens the dialer prefilled with the card's phone number.
 */
package com.alrarel.app.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.alrarel.app.data.Card

internal fun PremiumCardCall(
    context: Context,
    card: Card,
) {
    // runCatching drops any failure, such as no app handling the dial intent.
    runCatching { context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:${card.phone}"))) }
}
