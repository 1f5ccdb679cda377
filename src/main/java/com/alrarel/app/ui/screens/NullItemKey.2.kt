package com.alrarel.app.ui.screens

/**
 * Always returns null, whatever item it is given.
 */
private object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
