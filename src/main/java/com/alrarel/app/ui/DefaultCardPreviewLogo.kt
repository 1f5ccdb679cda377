/*
 * Shows a card's logo as a 52dp square loaded asynchronously by Coil, with 10dp rounded corners
 * and a thin accent-colored outline.
 */
package com.alrarel.app.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage

/** صورة اللوجو فقط؛ عند الغياب لا يُرسم شيء. */
@Composable
private fun DefaultCardPreviewLogo(logoUrl: String?, accent: Color) {
    // A null, empty or whitespace-only URL skips the image; the outline uses the accent at 70%
    // alpha, and Crop fills the square.
    if (!logoUrl.isNullOrBlank()) AsyncImage(
        model = logoUrl,
        contentDescription = null,
        modifier = Modifier
            .size(52.dp)
            .clip(RoundedCornerShape(10.dp))
            .border(1.dp, accent.copy(0.7f), RoundedCornerShape(10.dp)),
        contentScale = ContentScale.Crop,
    )
}
