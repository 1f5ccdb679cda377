package com.alrarel.app.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.alrarel.app.data.Card
import com.alrarel.app.data.AlrarelApi
import com.alrarel.app.data.withLike
import com.alrarel.app.ui.PremiumCardItem

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** A card of the search results: tapping opens it, its like button likes it in [cards]. */
@Composable
internal fun CardRow(
    card: Card,
    scope: CoroutineScope,
    api: AlrarelApi,
    cards: MutableState<List<Card>>,
    onOpenCard: (Card) -> Unit
) {
    PremiumCardItem(
        card = card,
        onAction = { scope.searchCardAction(api, card, cards) },
        onOpen = { onOpenCard(card) }
    )
}

/** Likes [card] and merges the answer into its entry of [cards]; a failure changes nothing. */
internal fun CoroutineScope.searchCardAction(api: AlrarelApi, card: Card, cards: MutableState<List<Card>>) {
    launch {
        val like = runCatching { api.likeCard(card.id, "like").data }.getOrNull() ?: return@launch
        cards.value = cards.value.map { if (it.id == card.id) it.withLike(like) else it }
    }
}
