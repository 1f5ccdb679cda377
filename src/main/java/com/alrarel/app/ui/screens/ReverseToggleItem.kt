/*
 * Draws a fixed mode tool bound to the reverse flag: it shows as selected while the flag is true,
 * and each click inverts the flag.
 */
package com.alrarel.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SwapVert
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.alrarel.app.ui.ModeTool

internal class ReverseToggleItem(
    private val reverse: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        ModeTool(
            label = "معکوس",
            selected = reverse.value,
            color = androidx.compose.ui.graphics.Color(0xFF64748B),
            icon = Icons.Filled.SwapVert,
            onClick = remember { ReverseToggleAction(reverse) },
        )
    }

}
