/*
 * Callback that opens a card by id alone: the Card object state is set to null, only the id is
 * stored, and the profile-over-card flag is reset.
 */
package com.alrarel.app

import androidx.compose.runtime.MutableState
import com.alrarel.app.data.Card

class OpenCardIdAction58(private val openCard: MutableState<Card?>, private val openCardId: MutableState<Long?>, private val profileOverCard: MutableState<Boolean>) : (Long) -> Unit {
    override fun invoke(cardId: Long) {
        openCard.value = null
        openCardId.value = cardId
        profileOverCard.value = false
    }
}
