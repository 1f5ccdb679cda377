package com.alrarel.app.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState

/**
 * True when more messages may be loaded and the last item of the list is visible.
 */
internal class LoadMoreTrigger(
    private val listState: LazyListState,
    private val readyForMoreState: MutableState<Boolean>,
) : () -> Boolean {
    override fun invoke(): Boolean {
        val visible = listState.layoutInfo.visibleItemsInfo
        val lastVisibleIndex = visible.lastOrNull()?.index ?: -1
        // An empty list never triggers. With 20 items it triggers once index 19 is visible.
        // Nothing visible gives -1, which never reaches the end.
        return readyForMoreState.value &&
            listState.layoutInfo.totalItemsCount > 0 &&
            lastVisibleIndex >= listState.layoutInfo.totalItemsCount - 1
    }
}
