/*
 * Renders one lazy-list row by finding the card at the given index and showing it as a
 * PremiumCardItem with like and open actions.
 */
package com.alrarel.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.alrarel.app.data.Card
import com.alrarel.app.data.AlrarelApi
import com.alrarel.app.ui.PremiumCardItem

import kotlinx.coroutines.CoroutineScope

class ItemContentLambda(
    private val items: List<Card>,
    private val scope: CoroutineScope,
    private val api: AlrarelApi,
    private val cards: MutableState<List<Card>>,
    private val error: MutableState<String?>,
    private val onOpenCard: (Card) -> Unit,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // index must be within items, or the lookup throws IndexOutOfBoundsException.
        val card = items[index]
        // Both actions are built for this row's card, so each row's callbacks act on their own
        // card.
        PremiumCardItem(card, onAction = LikeCardAction(card, scope, api, cards, error), onOpen = OpenCardAction(onOpenCard, card))
    }
}
