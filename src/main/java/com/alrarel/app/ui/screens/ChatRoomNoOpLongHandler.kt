package com.alrarel.app.ui.screens

/**
 * Handler that ignores the id it is given.
 */
object ChatRoomNoOpLongHandler : (Long) -> Unit {
    /**
     * Empty body, so passing this as a (Long) -> Unit callback does nothing.
     */
    override fun invoke(messageId: Long) {
    }
}
