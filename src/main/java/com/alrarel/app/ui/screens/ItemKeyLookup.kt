package com.alrarel.app.ui.screens

/** Keys for lazy list items, looked up by index. */
internal class ItemKeyLookup(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    /**
     * i must lie in 0 until items.size, or items[i] throws.
     */
    override fun invoke(i: Int): Any? = key(items[i])
}
