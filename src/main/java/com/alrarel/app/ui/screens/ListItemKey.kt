/*
 * Maps a list index to the key of the item at that index.
 */
package com.alrarel.app.ui.screens

private class ListItemKey(
    private val key: Function1<Any?, Any?>,
    val list: List<*>
) : Function1<Int, Any?> {
    override fun invoke(i: Int) = key.invoke(list[i])
}
