/*
 * Zero-argument callback that forwards the captured card to onOpenCard when called.
 */
package com.alrarel.app.ui.screens

import com.alrarel.app.data.MyCard

internal class OpenCardThird(
    private val onOpenCard: (MyCard) -> Unit,
    private val card: MyCard
) : Function0<Unit> {
    override fun invoke() {
        onOpenCard(card)
    }


}
