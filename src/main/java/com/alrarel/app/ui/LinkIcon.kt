package com.alrarel.app.ui

import android.content.Context
import androidx.annotation.DrawableRes
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.vector.ImageVector

// One tappable icon: a label, its background, an optional vector or drawable image,
// and the action run when it is clicked.
internal class LinkIcon(
    val label: String,
    val background: Brush,
    val vector: ImageVector? = null,
    @DrawableRes val drawable: Int? = null,
    val onClick: (Context) -> Unit,
)
