package com.alrarel.app.ui.screens

/** Default content type for lazy list items: always null. */
private object NullItemKey : (Any?) -> Any? {
    /**
     * Ignores its argument, so every item gets the same null content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
