/*
 * Shows a card's business name as a single muted 13sp line.
 */
package com.alrarel.app.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import com.alrarel.app.data.Card
import com.alrarel.app.ui.theme.chroma

@Composable
internal fun PremiumCardBusinessName(
    card: Card,
) {
    // A null name still renders, as an empty Text, and long names end in an ellipsis.
    Text(
        card.businessName.orEmpty(), color = chroma.muted, fontSize = 13.sp,
        maxLines = 1, overflow = TextOverflow.Ellipsis,
    )
}
