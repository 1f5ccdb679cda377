package com.alrarel.app.ui.theme

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/** Semantic colour tokens for the app theme. Gradients are exposed as ready-made [Brush]es so
 *  composables apply them directly. */
@Immutable
data class AlrarelPalette(
    val page: Color,
    val surface: Color,
    val glass: Color,
    val text: Color,
    val muted: Color,
    val accent: Color,
    val accent2: Color,
    val pink: Color,
    val like: Color,
    val cyan: Color,
    val gold: Color,
    val line: Color,
    val detail: Color,
    val header: Color,
    val onAccent: Color,
    val chipIdle: Color,
    val chipIdleText: Color,
    val chipBorder: Color,
    val dockIdle: Color,
    val cardTitle: Color,
    val cardMeta: Color,
    val shareBg: Color,
    val shareTint: Color,
    val likeIdle: Color,
    val likeIdleText: Color,
    val softAccent: Color,
    val iconWell: Color,
    val unreadBg: Color,
    val filterDisabled: Color,
    val shadow: Color,
    /** Glow tones for the page aurora wash. */
    val glowA: Color,
    val glowB: Color,
    val isDark: Boolean,
    val title: Brush,
    val button: Brush,
    val chromeLine: Brush,
) {
    /** Radial wash fading from [glowA] to transparent. */
    val aurora: Brush get() = Brush.radialGradient(listOf(glowA, Color.Transparent))
}
