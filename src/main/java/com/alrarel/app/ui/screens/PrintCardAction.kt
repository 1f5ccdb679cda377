/*
 * Click handler for a card's print download. It either stores the card in confirmPrint so a
 * confirmation can be shown, or calls downloadPrint directly with all the shared state.
 */
package com.alrarel.app.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState

import com.alrarel.app.data.AlrarelApi
import com.alrarel.app.data.MyCard

import kotlinx.coroutines.CoroutineScope

internal class PrintCardAction(
    private val card: MyCard,
    private val printingId: MutableState<Long?>,
    private val printCost: MutableState<Int>,
    private val scope: CoroutineScope,
    private val context: Context,
    private val api: AlrarelApi,
    private val msg: MutableState<String>,
    private val cards: MutableState<List<MyCard>>,
    private val confirmPrint: MutableState<MyCard?>
) : Function0<Unit> {
    override fun invoke() {
        // Returns early whenever printingId holds any id, whichever card it belongs to.
        if (printingId.value != null) return
        // Confirmation is asked only for an unpaid card with a positive cost whose printStatus is
        // not "low". For example, printPaid false, cost 3 and status "ready" goes to confirmation.
        if ((!card.printPaid && printCost.value > 0 && card.printStatus != "low")) {
            confirmPrint.value = card
        } else {
            downloadPrint(
                scope,
                printingId,
                context,
                api,
                msg,
                cards,
                printCost,
                card
            )
        }
    }


}
