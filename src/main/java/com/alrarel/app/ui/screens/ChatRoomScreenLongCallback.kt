package com.alrarel.app.ui.screens

/**
 * No-op (Long) -> Unit callback; the value is ignored.
 */
private object ChatRoomScreenLongCallback : (Long) -> Unit {
    override fun invoke(value: Long) = Unit
}
