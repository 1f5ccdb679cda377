package com.alrarel.app.ui.screens

private class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    /**
     * The index must lie within items, or items[it] throws IndexOutOfBoundsException.
     */
    override fun invoke(it: Int): Any? = contentType(items[it])
}
