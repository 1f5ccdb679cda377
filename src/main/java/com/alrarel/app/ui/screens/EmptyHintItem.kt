package com.alrarel.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.alrarel.app.ui.EmptyHint

/** Shows the load error, or the empty-inbox hint when there is none. */
internal class EmptyHintItem(private val error: MutableState<String?>) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // A non-null error replaces the empty-inbox text.
        EmptyHint(error.value ?: "اعلان جدیدی ندارید.")
    }
}
