package com.alrarel.app.ui.screens

/** Lazy list key for an item: delegates to the item's key extractor with the item at index [i]. */
private class ItemKey(
    private val itemKey: (Any?) -> Any,
    private val items: List<Any?>
) : (Any?) -> Any {
    /**
     * The index arrives as Any?, so a non-Number value throws ClassCastException.
     */
    override fun invoke(i: Any?): Any = itemKey(items[(i as Number).toInt()])
}
