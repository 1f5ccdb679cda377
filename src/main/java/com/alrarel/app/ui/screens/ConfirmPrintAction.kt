/*
 * Click handler that closes the print confirmation and starts downloadPrint for the held card. It
 * passes on the shared Compose state so the download can report its message, mark which card is
 * printing and update the card list and print cost.
 */
package com.alrarel.app.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState

import com.alrarel.app.data.AlrarelApi
import com.alrarel.app.data.MyCard

import kotlinx.coroutines.CoroutineScope

/**
 * Bundles everything downloadPrint needs, so the confirm button can take a plain () -> Unit.
 */
internal class ConfirmPrintAction(
    private val card: MyCard,
    private val confirmPrint: MutableState<MyCard?>,
    private val scope: CoroutineScope,
    private val printingId: MutableState<Long?>,
    private val context: Context,
    private val api: AlrarelApi,
    private val msg: MutableState<String>,
    private val cards: MutableState<List<MyCard>>,
    private val printCost: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        // Clearing confirmPrint before calling downloadPrint closes the confirmation right away,
        // whatever downloadPrint then does.
        confirmPrint.value = null
        downloadPrint(
            scope = scope,
            printingId = printingId,
            context = context,
            api = api,
            msg = msg,
            cards = cards,
            printCost = printCost,
            card = card,
        )
    }
}
