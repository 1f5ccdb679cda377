package com.alrarel.app.ui.screens

/**
 * A function of Any? that ignores its argument and always returns null.
 */
object NoContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
