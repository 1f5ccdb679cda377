/*
 * Renders filter placeholder text in the theme's muted color at 13sp, the size the selected label
 * also uses.
 */
package com.alrarel.app.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.alrarel.app.ui.theme.chroma

@Composable
internal fun FilterSelectPlaceholder(placeholder: String) {
    Text(placeholder, color = chroma.muted, fontSize = 13.sp)
}
