package com.alrarel.app.ui.screens

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputChange

// Returns true once the pointer is lifted, lost, or moves farther than the slop from the down position.
internal suspend fun AwaitPointerEventScope.awaitLongPressCancelled(
    down: PointerInputChange,
    slop: Float,
): Boolean {
    // Never returns false; only the caller's timeout ends this loop as a long press.
    while (true) {
        // Initial pass reads events before child handlers see them.
        val event = awaitPointerEvent(pass = PointerEventPass.Initial)
        val change = event.changes.firstOrNull { it.id == down.id } ?: return true
        if ((change.position - down.position).getDistance() > slop) return true
        if (!change.pressed) return true
    }
}
