/*
 * Maps a tap's horizontal position to a 0..1 seek fraction, mirrored for right-to-left layouts,
 * and passes it to onSeek.
 */
package com.alrarel.app.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope

internal class TapSeekHandler(
    private val scope: PointerInputScope,
    private val onSeek: (Float) -> Unit,
    private val rtl: Boolean,
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        // For example, x=75 on a width of 300 gives 0.25, or 0.75 in RTL; taps outside the bounds
        // clamp to 0 or 1.
        val progress = (offset.x / scope.size.width).coerceIn(0f, 1f)
        onSeek(if (rtl) 1f - progress else progress) // در RTL پیشرفت از راست به چپ است
    }
}
