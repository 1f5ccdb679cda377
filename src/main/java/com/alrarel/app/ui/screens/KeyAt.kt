package com.alrarel.app.ui.screens

/** Maps a list index to the key of the item at that index. */
class KeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * The index must be within items, otherwise this throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int) = key(items[index])
}
