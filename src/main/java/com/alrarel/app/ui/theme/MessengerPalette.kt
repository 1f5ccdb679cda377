/*
 * Groups the fifteen colors a messenger screen draws with into one immutable value; as a data
 * class it gets value equality and copy for variants.
 */
package com.alrarel.app.ui.theme

import androidx.compose.ui.graphics.Color

data class MessengerPalette(
    val page: Color,
    val header: Color,
    val headerLight: Color,
    val listBg: Color,
    val thread: Color,
    val ownBubble: Color,
    val otherBubble: Color,
    val text: Color,
    val muted: Color,
    val green: Color,
    val send: Color,
    val inputBar: Color,
    val divider: Color,
    val selected: Color,
    val onHeader: Color,
)
