package com.alrarel.app.ui.screens

/** LazyList contentType of the item at an index. */
class ItemContentTypeAt(
    private val contentType: (com.alrarel.app.data.Card) -> Any?,
    private val items: List<com.alrarel.app.data.Card>,
) : Function1<Int, Any?> {
    /**
     * Throws if index is past the end of items.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
