/*
 * Immutable value pairing a string key and label with a color and vector icon.
 */
package com.alrarel.app.ui.screens

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

internal data class FeedMode(
    val key: String,
    val label: String,
    val color: Color,
    val icon: ImageVector,
)
