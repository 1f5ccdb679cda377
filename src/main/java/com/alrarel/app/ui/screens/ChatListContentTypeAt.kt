package com.alrarel.app.ui.screens

/** contentType هر ردیف از ایندکسِ لیست. */
internal class ChatListContentTypeAt<T>(private val contentType: (T) -> Any?, private val items: List<T>) : (Int) -> Any? {
    /**
     * Same as the key lookup: an out-of-range index throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
