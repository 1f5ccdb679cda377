package com.alrarel.app.ui.screens

import com.alrarel.app.data.Card

/** LazyList contentType of the item at an index. */
class ItemContentTypeAt(
    private val contentType: (Card) -> Any?,
    private val items: List<Card>,
) : (Int) -> Any? {
    /**
     * Throws if index is past the end of items.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
