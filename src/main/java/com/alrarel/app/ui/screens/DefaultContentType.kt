package com.alrarel.app.ui.screens

/**
 * Returning null for every item puts all items in one reuse pool.
 */
val DefaultContentType: (Any?) -> Any? = { null } // LazyList contentType: no content types (default)
