/*
 * Click handler that deletes one card by launching deleteCardAndReload in the given scope. The
 * click returns at once while the request and the reload run in a coroutine.
 */
package com.alrarel.app.ui.screens

import androidx.compose.runtime.MutableState

import com.alrarel.app.data.AlrarelApi
import com.alrarel.app.data.MyCard

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class DeleteCardAction(
    private val scope: CoroutineScope,
    private val api: AlrarelApi,
    private val card: MyCard,
    private val msg: MutableState<String>,
    private val cards: MutableState<List<MyCard>>,
    private val printCost: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        // invoke cannot suspend, so the suspend call must run in a launched coroutine whose
        // lifetime follows scope.
        scope.launch {
            deleteCardAndReload(api, card, msg, cards, printCost)
        }
    }
}
