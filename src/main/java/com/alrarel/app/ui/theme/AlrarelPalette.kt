package com.alrarel.app.ui.theme

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/** Semantic colour tokens for the app theme. Gradients are exposed as ready-made [Brush]es so
 *  composables apply them directly. */
@Immutable
data class AlrarelPalette(
    val Page: Color,
    val Surface: Color,
    val Glass: Color,
    val Text: Color,
    val Muted: Color,
    val Accent: Color,
    val Accent2: Color,
    val Pink: Color,
    val Like: Color,
    val Cyan: Color,
    val Gold: Color,
    val Line: Color,
    val Detail: Color,
    val Header: Color,
    val OnAccent: Color,
    val ChipIdle: Color,
    val ChipIdleText: Color,
    val ChipBorder: Color,
    val DockIdle: Color,
    val CardTitle: Color,
    val CardMeta: Color,
    val ShareBg: Color,
    val ShareTint: Color,
    val LikeIdle: Color,
    val LikeIdleText: Color,
    val SoftAccent: Color,
    val IconWell: Color,
    val UnreadBg: Color,
    val FilterDisabled: Color,
    val Shadow: Color,
    /** Glow tones for the page aurora wash. */
    val GlowA: Color,
    val GlowB: Color,
    val isDark: Boolean,
    val title: Brush,
    val button: Brush,
    val chromeLine: Brush,
) {
    /** Radial wash fading from [GlowA] to transparent. */
    val aurora: Brush get() = Brush.radialGradient(listOf(GlowA, Color.Transparent))
}
