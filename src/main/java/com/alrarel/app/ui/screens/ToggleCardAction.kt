/*
 * Click handler that flips a card's feed visibility by running toggleCardFeed in the given scope.
 */
package com.alrarel.app.ui.screens

import androidx.compose.runtime.MutableState

import com.alrarel.app.data.AlrarelApi
import com.alrarel.app.data.MyCard

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ToggleCardAction(
    private val scope: CoroutineScope,
    private val card: MyCard,
    private val api: AlrarelApi,
    private val msg: MutableState<String>,
    private val cards: MutableState<List<MyCard>>,
    private val printCost: MutableState<Int>
) : Function0<Unit> {
    override fun invoke() {
        // invoke returns as soon as the coroutine is launched; the network call and the state
        // updates run inside it.
        scope.launch {
            toggleCardFeed(
                card,
                api,
                msg,
                cards,
                printCost
            )
        }
    }
}
