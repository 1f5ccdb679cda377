package com.alrarel.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color

/** Label of the delete button, showing progress while the request runs. */
internal class DeleteAccountLabel(
    private val danger: Color,
    private val busy: MutableState<Boolean>,
) : @Composable RowScope.() -> Unit {
    @Composable
    override fun invoke(rowScope: RowScope) {
        // Reading busy.value here recomposes the label when a request starts and ends, and both
        // texts use danger.
        Text(
            text = if (busy.value) "در حال حذف..." else "حذف برای همیشه",
            color = danger,
        )
    }
}
