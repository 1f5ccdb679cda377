/*
 * Function object that ignores its argument and always returns null.
 */
package com.alrarel.app.ui.screens

object NullContentType : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
