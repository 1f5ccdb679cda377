package com.alrarel.app.ui.screens

import com.alrarel.app.data.Card

/** LazyList key of the item at an index. */
class ItemKeyAt(
    private val key: (Card) -> Any,
    private val items: List<Card>,
) : (Int) -> Any {
    /**
     * Throws if index is past the end of items. Keys must be unique within the list.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
