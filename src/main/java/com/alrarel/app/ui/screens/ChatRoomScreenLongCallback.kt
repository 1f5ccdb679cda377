/*
 * A Long callback that ignores its argument and does nothing.
 */
package com.alrarel.app.ui.screens

internal object ChatRoomScreenLongCallback : (Long) -> Unit {
    override fun invoke(value: Long) = Unit
}
