package com.alrarel.app.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color

/** Label of the delete button, showing progress while the request runs. */
@Composable
internal fun DeleteAccountLabel(
    danger: Color,
    busy: MutableState<Boolean>,
) {
    // Reading busy.value here recomposes the label when a request starts and ends, and both
    // texts use danger.
    Text(
        text = if (busy.value) "در حال حذف..." else "حذف برای همیشه",
        color = danger,
    )
}
