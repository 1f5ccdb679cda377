/*
 * Detects a long press: after a first touch, it calls onLongPress only if the pointer stays down
 * and within touch slop for the long-press timeout, then consumes the rest of the gesture.
 */
package com.alrarel.app.ui.screens

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass

internal suspend fun AwaitPointerEventScope.awaitMessageLongPress(
    onLongPress: () -> Unit,
) {
    val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
    val timeout = viewConfiguration.longPressTimeoutMillis
    val slop = viewConfiguration.touchSlop

    val longPress = withTimeoutOrNull(timeout) {
        awaitLongPressCancelled(down, slop)
    }
    // A non-null result means the press was lifted, lost or moved before the timeout.
    if (longPress != null) return

    onLongPress()
    // Swallow the rest of the gesture until every pointer is released.
    while (true) {
        val event = awaitPointerEvent(pass = PointerEventPass.Initial)
        event.changes.forEach { change -> change.consume() }
        if (event.changes.isEmpty() || event.changes.none { it.pressed }) break
    }
}
