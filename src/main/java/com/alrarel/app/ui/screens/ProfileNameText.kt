/*
 * Renders a profile's name on one bold line.
 */
package com.alrarel.app.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import com.alrarel.app.data.SearchProfile
import com.alrarel.app.ui.theme.chroma

@Composable
internal fun ProfileNameText(profile: SearchProfile) {
    // Nom commercial, sinon nom affiché
    val businessName = profile.businessName.orEmpty()
    // Null or whitespace-only business names count as blank, so the display name shows; a null
    // display name gives empty text.
    Text(if (businessName.isBlank()) profile.displayName.orEmpty() else businessName, color = chroma.text, fontWeight = FontWeight.Bold, maxLines = 1)
}
