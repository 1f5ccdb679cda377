package com.alrarel.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.alrarel.app.data.Card
import com.alrarel.app.data.AlrarelApi
import com.alrarel.app.ui.PremiumCardItem

import kotlinx.coroutines.CoroutineScope

private class CardItem(
    private val items: List<Card>,
    private val scope: CoroutineScope,
    private val api: AlrarelApi,
    private val cards: MutableState<List<Card>>,
    private val onOpenCard: (Card) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val card = items[index]
        PremiumCardItem(
            card = card,
            onFollow = { this.scope.searchCardAction(api, card, cards) },
            onClick = { onOpenCard(card) }
        )
    }
}
