package com.alrarel.app.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** Label of the place search: the typed place's label, or a prompt to search for a place. */
@Composable
internal fun GeoSourceLabel(
    geoSource: MutableState<String>,
    geoLabel: MutableState<String?>
) {
    // Shows the prompt unless the source is "typed" and a label is stored.
    val text = (if (geoSource.value == "typed") geoLabel.value else null)
        ?: "جستجوی محله یا آدرس"
    Text(text)
}
