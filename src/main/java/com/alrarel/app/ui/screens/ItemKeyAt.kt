package com.alrarel.app.ui.screens

/** LazyList key of the item at an index. */
class ItemKeyAt(
    private val key: (com.alrarel.app.data.Card) -> Any,
    private val items: List<com.alrarel.app.data.Card>,
) : Function1<Int, Any> {
    /**
     * Throws if index is past the end of items. Keys must be unique within the list.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
