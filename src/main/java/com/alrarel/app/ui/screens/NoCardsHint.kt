/*
 * Shows an empty-state hint that uses the shared info message, or a fixed fallback text when that
 * message is blank.
 */
package com.alrarel.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.alrarel.app.ui.EmptyHint

/** Empty-state item with the selected group's error/info message. */
internal class NoCardsHint(
    private val info: MutableState<String>,
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
    ) {
        // Reading info.value here makes the hint recompose when the message changes;
        // whitespace-only text counts as blank.
        val msg = info.value
        EmptyHint(
            if (msg.isBlank()) {
                "کارتی در این گروه نیست"
            } else {
                msg
            },
        )
    }
}
