package com.alrarel.app.ui

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Shows at most one state, in this order: saving, then saved, then failed. When none apply, it
 * returns before drawing anything.
 */
@Composable
fun SaveStatusBanner(saving: Boolean, savedUri: Uri?, failed: Boolean, onOpen: (Uri) -> Unit) {
    val (text, color) = when {
        saving -> "در حال ذخیره تصویر در گالری…" to Color(0xE6334155)
        savedUri != null -> "✓ تصویر در گالری ذخیره شد (پوشه Alrarel)" to Color(0xE616A34A)
        failed -> "ذخیره تصویر انجام نشد؛ دوباره امتحان کنید" to Color(0xE6DC2626)
        else -> return
    }
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(color).padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        Text(text, color = Color.White, fontWeight = FontWeight.SemiBold, fontSize = 13.sp, modifier = Modifier.weight(1f))
        // The "open in gallery" link appears only for a successful save, and it receives the same
        // Uri shown in the banner.
        if (savedUri != null) {
            Text(
                "مشاهده در گالری",
                color = Color(0xFF16A34A),
                fontWeight = FontWeight.Bold,
                fontSize = 13.sp,
                modifier = Modifier
                    .clip(RoundedCornerShape(10.dp))
                    .background(Color.White)
                    .clickable { onOpen(savedUri) }
                    .padding(horizontal = 10.dp, vertical = 6.dp),
            )
        }
    }
}
