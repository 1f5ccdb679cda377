/*
 * Renders the feed mode at a lazy-list index as a ModeTool chip, shown as selected when its key
 * matches the shared selection.
 */
package com.alrarel.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.alrarel.app.ui.ModeTool

/** One mode chip; tapping it selects that mode. */
@Composable
internal fun FeedModeItem(
    scope: LazyItemScope,
    index: Int,
    items: List<Any?>,
    selected: MutableState<String>
) {
    // The item at index must be a FeedMode, or the cast throws.
    val m = items[index] as FeedMode
    // The click lambda is remembered per mode, and it writes that mode's key into selected.
    ModeTool(m.label, selected.value == m.key, m.color, m.icon, remember(m) { { selected.value = m.key } })
}
