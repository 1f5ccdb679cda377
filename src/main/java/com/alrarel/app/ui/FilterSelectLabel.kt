/*
 * Renders a filter's selected label in the theme's text color.
 */
package com.alrarel.app.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.alrarel.app.ui.theme.chroma

@Composable
internal fun FilterSelectLabel(label: String) {
    // Same 13sp as the placeholder, so only the color differs.
    Text(label, color = chroma.text, fontSize = 13.sp)
}
