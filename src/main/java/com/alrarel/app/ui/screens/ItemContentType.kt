package com.alrarel.app.ui.screens

/** Lazy list content type for the item at index [i]. */
private class ItemContentType(
    private val contentTypeOf: (Any?) -> Any?,
    private val items: List<Any?>
) : (Any?) -> Any? {
    /**
     * An index outside items throws IndexOutOfBoundsException.
     */
    override fun invoke(i: Any?): Any? = contentTypeOf(items[(i as Number).toInt()])
}
