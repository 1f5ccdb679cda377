package com.alrarel.app.ui.screens

/** Default content type: none. */
object NoContentType : (Any?) -> Nothing? {
    /**
     * Returning null for every item puts all of them in one content type.
     */
    override fun invoke(value: Any?): Nothing? = null
}
