package com.alrarel.app.ui.screens

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Private to this file, so only code here can create or read a search mode.
 */
internal data class SearchMode(
    val key: String,
    val label: String,
    val color: Color,
    val icon: ImageVector,
)
