package com.alrarel.app.ui.screens

object NullContentType : (Any?) -> Nothing? {
    /**
     * Returns null for every item, whatever its value.
     */
    override fun invoke(@Suppress("UNUSED_PARAMETER") item: Any?) = null
}
