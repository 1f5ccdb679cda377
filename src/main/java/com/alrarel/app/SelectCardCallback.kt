/*
 * Opens a card by id after closing the inbox and any profile view. Only the id is set, with the
 * held Card object cleared.
 */
package com.alrarel.app

import androidx.compose.runtime.MutableState

import com.alrarel.app.data.Card

internal class SelectCardCallback(
    private val openInbox: MutableState<Boolean>,
    private val openProfileId: MutableState<Long?>,
    private val profileOverCard: MutableState<Boolean>,
    private val openCard: MutableState<Card?>,
    private val openCardId: MutableState<Long?>,
) : (Long) -> Unit {
    override fun invoke(id: Long) {
        // Ids of 0 or below are ignored and leave all state unchanged.
        if (id > 0) {
            // بستن صندوق و پروفایل، سپس باز کردن کارت با شناسهٔ داده‌شده
            openInbox.value = false
            openProfileId.value = null
            profileOverCard.value = false
            // Cleared so that a previously held Card object does not stand in for the new id.
            openCard.value = null
            openCardId.value = id
        }
    }
}
