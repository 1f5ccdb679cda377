/*
 * Renders the card at a list index as a PremiumCardItem. Its action goes to cardAction with the
 * shared scope, api and cards state, and its open callback goes to onOpenCard.
 */
package com.alrarel.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.alrarel.app.data.Card
import com.alrarel.app.data.AlrarelApi
import com.alrarel.app.ui.PremiumCardItem
import kotlinx.coroutines.CoroutineScope

/** LazyList item content: one card. */
class ItemContent(
    private val items: List<Card>,
    private val scope: CoroutineScope,
    private val api: AlrarelApi,
    private val cards: MutableState<List<Card>>,
    private val onOpenCard: (Card) -> Unit,
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        // index must be in 0 until items.size, or this lookup throws.
        val card = items[index]
        // Both lambdas capture this card, so each item acts on the card it showed rather than
        // looking the index up again later.
        PremiumCardItem(card, onAction = { cardAction(scope, api, card, cards) }, onOpen = { onOpenCard(card) })
    }
}
