package com.alrarel.app.ui.screens

/** contentType بدون دسته‌بندی (یک تایپ واحد). */
internal object ChatListNoContentType : (Any?) -> Any? {
    /**
     * Null for every item puts all rows in one content type.
     */
    override fun invoke(@Suppress("UNUSED_PARAMETER") ignored: Any?): Any? = null
}
