/*
 * Draws the mode tool for the item at an index, showing it selected when the shared key state
 * equals its key and toggling that state on click.
 */
package com.alrarel.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.alrarel.app.ui.ModeTool

internal class ModeItemContent(
    private val items: List<JobFeedMode>,
    private val selected: MutableState<String>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val m = items[index]
        ModeTool(
            label = m.label,
            selected = selected.value == m.key,
            color = m.color,
            icon = m.icon,
            onClick = remember(m) { ModeToggleAction(m, selected) },
        )
    }

}
