package com.alrarel.app.ui.screens

class ItemKeyAt(private val key: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
    /**
     * i must lie within items; the key function must return a non-null value.
     */
    override fun invoke(i: Int) = key(items[i])
}
