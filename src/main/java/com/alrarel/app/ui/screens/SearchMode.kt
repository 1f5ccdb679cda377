package com.alrarel.app.ui.screens

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * One chip of the search tab's mode row; the key is what the search sends.
 */
internal data class SearchMode(
    val key: String,
    val label: String,
    val color: Color,
    val icon: ImageVector,
)
