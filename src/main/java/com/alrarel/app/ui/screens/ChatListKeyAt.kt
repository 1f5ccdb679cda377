package com.alrarel.app.ui.screens

/** key پایدار هر ردیف از ایندکسِ لیست. */
internal class ChatListKeyAt<T>(private val key: (T) -> Any, private val items: List<T>) : (Int) -> Any {
    /**
     * Index must lie within items, otherwise this throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
