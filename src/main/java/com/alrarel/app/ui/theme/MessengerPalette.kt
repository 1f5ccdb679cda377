package com.alrarel.app.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Equality is by value, so palettes with the same colours compare equal, and copy() can change
 * single colours.
 */
data class MessengerPalette(
    val Page: Color,
    val Header: Color,
    val HeaderLight: Color,
    val ListBg: Color,
    val Thread: Color,
    val OwnBubble: Color,
    val OtherBubble: Color,
    val Text: Color,
    val Muted: Color,
    val Green: Color,
    val Send: Color,
    val InputBar: Color,
    val Divider: Color,
    val Selected: Color,
    val OnHeader: Color,
)
