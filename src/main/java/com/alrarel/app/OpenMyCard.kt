/*
 * Opens one of the user's own cards. It converts the card with the session user id and stores its
 * id, which OpenProfileFromCard checks to decide whether to show a profile over the card.
 */
package com.alrarel.app

import androidx.compose.runtime.MutableState
import com.alrarel.app.data.Card
import com.alrarel.app.data.MyCard
import com.alrarel.app.data.toCard

internal class OpenMyCard(
    private val app: AlrarelApp,
    private val openCard: MutableState<Card?>,
    private val openCardId: MutableState<Long?>,
    private val profileOverCard: MutableState<Boolean>,
) : Function1<MyCard, Unit> {
    override fun invoke(mine: MyCard) {
        openCard.value = mine.toCard(app.session.userId)
        openCardId.value = mine.id
        // Opening a card starts with no profile layered on top of it.
        profileOverCard.value = false
    }
}
