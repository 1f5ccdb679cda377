package com.alrarel.app.ui.screens

/**
 * Callback (Long) -> Unit sans effet.
 */
object SearchScreenLongNoOp : (Long) -> Unit {
    /**
     * Ignores the id, so it can fill any (Long) -> Unit slot and do nothing.
     */
    override fun invoke(@Suppress("UNUSED_PARAMETER") id: Long) {}
}
