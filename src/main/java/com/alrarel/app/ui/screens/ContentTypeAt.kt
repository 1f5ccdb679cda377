package com.alrarel.app.ui.screens

/** Maps a list index to the content type of the item at that index. */
class ContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * The index must be within items, and a null result means no content type.
     */
    override fun invoke(index: Int) = contentType(items[index])
}
