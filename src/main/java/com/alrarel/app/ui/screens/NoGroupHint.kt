/*
 * Shows the no-group hint, using the shared info message when it has text and a fixed fallback
 * otherwise.
 */
package com.alrarel.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.alrarel.app.ui.EmptyHint

/** Item shown when there is no group to display. */
internal class NoGroupHint(
    private val info: MutableState<String>,
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
    ) {
        // info.value is read during composition, so a later message replaces the fallback without
        // any other trigger.
        val msg = info.value
        EmptyHint(
            if (msg.isBlank()) {
                "گروهی برای نمایش نیست"
            } else {
                msg
            },
        )
    }
}
