package com.alrarel.app.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope

/** Pinch-to-zoom, pan and double-tap-to-zoom for the viewer image. */
internal suspend fun PointerInputScope.zoomableImageGestures(
    scale: MutableState<Float>,
    offset: MutableState<Offset>,
) {
    // Double-tap and pinch/pan are detected together in one gesture loop. Tracking the
    // per-gesture movement and touch count here ensures a pinch or pan is never
    // interpreted as a tap.
    var lastTapAt = 0L
    var lastTapPos = Offset.Zero
    awaitEachGesture {
        // requireUnconsumed = false lets a gesture start even when a child has already consumed
        // the down event.
        val firstDown = awaitFirstDown(requireUnconsumed = false)
        val downAt = System.currentTimeMillis()
        var hadMultiTouch = false
        var maxPanDistance = 0f
        while (true) {
            val ev = awaitPointerEvent()
            val pressed = ev.changes.count { it.pressed }
            if (pressed >= 2) hadMultiTouch = true
            val zoom = ev.calculateZoom()
            val pan = ev.calculatePan()
            if (zoom != 1f || pan.getDistance() > 0.5f) {
                // Pinch-zooming is always allowed; panning is only allowed while
                // already zoomed, so a swipe at 1x is left unconsumed. Panning shifts
                // the image via graphicsLayer translation, clamped so it can't reveal
                // the background past the edges.
                if (hadMultiTouch || scale.value > 1f) {
                    // Clamped to 1x–6x. Zoom is the ratio for this event only, so it multiplies
                    // the current scale.
                    val newScale = (scale.value * zoom).coerceIn(1f, 6f)
                    if (newScale <= 1f) {
                        // Snap back fully to centre when zoomed out at-or-below 1x.
                        scale.value = 1f
                        offset.value = Offset.Zero
                    } else {
                        // When the scaled image is larger than the viewport, the pannable
                        // travel on each axis is half the overflow (viewport is
                        // center-anchored). Keeping the translation within that keeps the
                        // background covered.
                        val maxX = size.width * (newScale - 1f) / 2f
                        val maxY = size.height * (newScale - 1f) / 2f
                        val panned = offset.value + pan
                        scale.value = newScale
                        offset.value = Offset(
                            panned.x.coerceIn(-maxX, maxX),
                            panned.y.coerceIn(-maxY, maxY),
                        )
                    }
                    ev.changes.forEach { it.consume() }
                }
                // Used as a flag: any zoom, or a pan step over 8 px, means the gesture can no
                // longer count as a tap.
                if (pan.getDistance() > 8f || zoom != 1f) maxPanDistance = 1f
            }
            if (ev.changes.none { it.pressed }) break
        }
        val durationMs = System.currentTimeMillis() - downAt
        // A tap is one finger, with no disqualifying movement, released within 300 ms.
        if (!hadMultiTouch && maxPanDistance == 0f && durationMs < 300) {
            val now = System.currentTimeMillis()
            val pos = firstDown.position
            // A double tap is a second tap within 320 ms and 80 px of the previous tap.
            if (now - lastTapAt < 320 && (pos - lastTapPos).getDistance() < 80f) {
                if (scale.value > 1f) {
                    scale.value = 1f
                    offset.value = Offset.Zero
                } else {
                    val target = 2.5f
                    scale.value = target
                    val max = size.width * (target - 1f) / 2f
                    val maxY = size.height * (target - 1f) / 2f
                    // Bias the zoom toward the tapped point: shift by the offset of the tap
                    // from the image centre scaled out to the target, clamped like pan.
                    val centre = Offset(size.width / 2f, size.height / 2f)
                    // For example, at width 1000 with a tap at x=300, the bias is (500−300)×1.5 =
                    // 300, inside the ±750 limit.
                    val bias = (centre - pos) * (target - 1f)
                    offset.value = Offset(bias.x.coerceIn(-max, max), bias.y.coerceIn(-maxY, maxY))
                }
                // Reset so a third quick tap starts a new pair instead of toggling the zoom again.
                lastTapAt = 0L
            } else {
                lastTapAt = now
                lastTapPos = pos
            }
        }
    }
}
