/*
 * Composable that draws the card owner's business name in bold with the theme's text color.
 */
package com.alrarel.app.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import com.alrarel.app.data.BusinessProfile
import com.alrarel.app.ui.theme.chroma

internal class CardDetailOwnerName(private val owner: BusinessProfile) {
    @Composable
    operator fun invoke() {
        // A null name renders as empty text.
        Text(owner.businessName.orEmpty(), color = chroma.text, fontWeight = FontWeight.Bold)
    }
}
