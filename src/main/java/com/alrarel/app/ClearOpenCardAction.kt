/*
 * Closes the open card by nulling both the card object and its id together, and resets the flag
 * for a profile opened over a card.
 */
package com.alrarel.app

import androidx.compose.runtime.MutableState
import com.alrarel.app.data.Card

internal class ClearOpenCardAction(
    private val openCard: MutableState<Card?>,
    private val openCardId: MutableState<Long?>,
    private val profileOverCard: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        openCard.value = null
        openCardId.value = null
        profileOverCard.value = false
    }
}
