package com.alrarel.app.ui.screens

import androidx.compose.runtime.MutableState
import com.alrarel.app.data.Card
import com.alrarel.app.data.AlrarelApi
import com.alrarel.app.data.withLike

// Likes the card and applies the returned counts; failures leave the card unchanged.
internal class CardDetailLikeJob(
    private val api: AlrarelApi,
    private val card: Card,
    private val cardState: MutableState<Card?>,
) {
    suspend operator fun invoke() {
        // Always sends "like"; a thrown error and missing data both end as null.
        val like = runCatching { api.likeCard(card.id, "like").data }.getOrNull()
        if (like != null) {
            // Copies the card captured at construction, so changes made to cardState during the
            // request are overwritten.
            cardState.value = card.withLike(like)
        }
    }
}
