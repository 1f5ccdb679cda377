/*
 * Binds one card, together with the scope, api, cards list and error holder, into a no-argument
 * callback that calls likeCard with them each time it is invoked.
 */
package com.alrarel.app.ui.screens

import androidx.compose.runtime.MutableState

import com.alrarel.app.data.Card
import com.alrarel.app.data.AlrarelApi

import kotlinx.coroutines.CoroutineScope

class LikeCardAction(
    private val card: Card,
    private val scope: CoroutineScope,
    private val api: AlrarelApi,
    private val cards: MutableState<List<Card>>,
    private val error: MutableState<String?>
) : () -> Unit {

    override fun invoke() {
        like()
    }

    private fun like() = likeCard(scope, api, cards, error, card)
}
