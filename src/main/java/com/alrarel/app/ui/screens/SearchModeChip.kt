package com.alrarel.app.ui.screens

import androidx.compose.runtime.Composable
import com.alrarel.app.ui.ModeTool

/** One mode chip of the search tab, lit while its key is the selected one. */
@Composable
internal fun SearchMode.ChipItem(selected: String?, onClick: () -> Unit) {
    ModeTool(
        label,
        selected == key,
        color,
        icon,
        onClick,
    )
}
