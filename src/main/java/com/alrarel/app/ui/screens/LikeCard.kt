/*
 * Sends a like in the given scope and updates a shared card list in place, matching entries by id.
 * cardAction makes the same call for rows that have no error line to write to.
 */
package com.alrarel.app.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import com.alrarel.app.data.AlrarelApi
import com.alrarel.app.data.Card
import com.alrarel.app.data.apiMessage
import com.alrarel.app.data.withLike
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Likes [card] and merges the returned counts into the matching entry of [cards]; a failure sets [error]. */
internal fun likeCard(
    scope: CoroutineScope,
    api: AlrarelApi,
    cards: MutableState<List<Card>>,
    error: MutableState<String?>,
    card: Card,
) {
    scope.launch {
        runCatching { api.likeCard(card.id, "like").data }
            .onSuccess { like -> if (like != null) cards.value = cards.value.map { if (it.id == card.id) it.withLike(like) else it } }
            .onFailure { error.value = it.apiMessage("خطا در ثبت لایک") }
    }
}

/** A card row's like with no error line to show: [likeCard] with the failure kept nowhere. */
internal fun cardAction(scope: CoroutineScope, api: AlrarelApi, card: Card, cards: MutableState<List<Card>>) =
    likeCard(scope, api, cards, mutableStateOf(null), card)
