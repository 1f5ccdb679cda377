/*
 * Shows a card as the shared list item whose action button likes it in the caller's scope. The
 * server's like result is merged in with withLike, and the new card goes to onChange for the
 * caller to store.
 */
package com.alrarel.app.ui.screens

import androidx.compose.runtime.Composable
import com.alrarel.app.data.AlrarelApi
import com.alrarel.app.data.Card
import com.alrarel.app.data.withLike
import com.alrarel.app.ui.PremiumCardItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** A card of the jobs list; its like button likes it and hands the updated card to [onChange]. */
@Composable
internal fun JobCard(card: Card, api: AlrarelApi, scope: CoroutineScope, onChange: (Card) -> Unit, onClick: () -> Unit) {
    PremiumCardItem(
        card,
        onAction = {
            scope.launch {
                // A failed like leaves the card as it was.
                runCatching { api.likeCard(card.id, "like").data }.getOrNull()?.let { onChange(card.withLike(it)) }
            }
        },
        onOpen = onClick,
    )
}
