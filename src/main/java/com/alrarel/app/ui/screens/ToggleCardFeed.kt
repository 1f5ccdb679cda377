/*
 * Sends a feed-visibility toggle for one card and writes a user message into msg. On success it
 * reloads the card list through reloadMyCards.
 */
package com.alrarel.app.ui.screens

import androidx.compose.runtime.MutableState

import com.alrarel.app.data.AlrarelApi
import com.alrarel.app.data.MyCard

internal suspend fun toggleCardFeed(
    card: MyCard,
    api: AlrarelApi,
    msg: MutableState<String>,
    cards: MutableState<List<MyCard>>,
    printCost: MutableState<Int>
) {
    // "show" asks for the opposite of the card's current feed visibility
    val response = runCatching {
        api.toggleFeed(
            card.id,
            mapOf("show" to if (!card.showInFeed) 1 else 0)
        )
    }.getOrNull()
    // A thrown exception and an unsuccessful response both end here. The server's message is shown
    // if present, otherwise a fixed failure text, and the list is not reloaded.
    if (response == null || !response.success) {
        msg.value = response?.data?.message ?: "تغییر وضعیت نمایش کارت ناموفق بود"
        return
    }
    // The fallback wording uses the card's state from before the toggle, so a card that was shown
    // reports display disabled.
    msg.value = response.data?.message ?: if (card.showInFeed) "نمایش کارت غیرفعال شد" else "نمایش کارت فعال شد"
    reloadMyCards(api, cards, printCost)
}
