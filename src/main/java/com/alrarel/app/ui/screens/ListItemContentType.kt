/*
 * Maps a list index to the content type of the item at that index.
 */
package com.alrarel.app.ui.screens

private class ListItemContentType(
    private val contentType: Function1<Any?, Any?>,
    val list: List<*>
) : Function1<Int, Any?> {
    override fun invoke(i: Int) = contentType.invoke(list[i])
}
