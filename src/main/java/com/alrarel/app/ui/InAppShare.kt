package com.alrarel.app.ui

import kotlinx.coroutines.flow.MutableStateFlow

// Single-slot holder for a share handled in-app; the last published value wins.
object InAppShare {
    /**
     * Null means no share is pending. StateFlow drops a value equal to the current one.
     */
    val pending = MutableStateFlow<IncomingShare?>(null)
}
