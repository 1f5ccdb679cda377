package com.alrarel.app.ui.screens

class ItemContentTypeAt(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    /**
     * Same lookup as ItemKeyAt, but the result may be null; i must be within items.
     */
    override fun invoke(i: Int) = contentType(items[i])
}
