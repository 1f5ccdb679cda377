package com.alrarel.app.ui.screens

import androidx.compose.foundation.lazy.LazyListState

/** Index of the last visible item, used to detect scroll-to-end. */
internal class LastVisibleIndex(
    private val listState: LazyListState
) : () -> Int {
    /**
     * Falls back to 0 when nothing is laid out, such as an empty list.
     */
    override fun invoke(): Int = listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0
}
