/*
 * Deletes a card through the API and writes the result to msg. The card list and print cost are
 * reloaded only after a successful delete.
 */
package com.alrarel.app.ui.screens

import androidx.compose.runtime.MutableState

import com.alrarel.app.data.AlrarelApi
import com.alrarel.app.data.MyCard

internal suspend fun deleteCardAndReload(
    api: AlrarelApi,
    card: MyCard,
    msg: MutableState<String>,
    cards: MutableState<List<MyCard>>,
    printCost: MutableState<Int>,
) {
    // Any exception from deleteCard becomes null, so errors reach the failure message.
    val deleteEnvelope = runCatching { api.deleteCard(card.id) }.getOrNull()
    if (deleteEnvelope?.success == true) {
        // The server's message is preferred over the local fallback.
        msg.value = deleteEnvelope.data?.message ?: "کارت حذف شد"
        reloadMyCards(api, cards, printCost)
    } else {
        msg.value = "حذف ناموفق بود"
    }
}
