/*
 * Composable that shows a required-location block: a bold heading, an optional blue place label, a
 * green or red status line depending on whether both coordinates are set, and two buttons. The GPS
 * button clears manual mode and then requests a fix, while the map button turns picking on through
 * setPicking. All state changes are left to the caller's callbacks.
 */
package com.alrarel.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.alrarel.app.ui.theme.chroma

@Composable
internal fun LocationSection(
    geoChip: String, lat: String, lon: String,
    setManualLoc: (Boolean)->Unit, applyGpsFix: (Boolean)->Unit,
    setPicking: (Boolean)->Unit
) {
    Column(Modifier.padding(14.dp), Arrangement.spacedBy(8.dp), Alignment.Start) {
        Text("موقعیت روی نقشه *", fontWeight = FontWeight.Bold, color = chroma.text)
        // The place label is hidden while geoChip is blank, for example before any place is
        // picked.
        if (geoChip.isNotBlank()) Text(geoChip, fontSize = 13.sp, color = Color(0xFF1D4ED8))
        // Unparseable coordinates count as 0.0, i.e. not set
        val hasCoordinates = (lat.toDoubleOrNull() ?: 0.0) != 0.0 && (lon.toDoubleOrNull() ?: 0.0) != 0.0
        // Both values must be nonzero, so lat "35.7" with lon "" still shows the red message.
        Text(
            if (hasCoordinates) "✓ موقعیت ثبت شده است" else "ثبت موقعیت روی نقشه برای ذخیره پروفایل الزامی است.",
            fontSize = 12.sp,
            color = if (hasCoordinates) Color(0xFF16A34A) else Color(0xFFDC2626)
        )
        Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(8.dp), Alignment.Top) {
            SmallBtn("موقعیت فعلی GPS", chroma.accent, Modifier.weight(1f)) {
                // Manual mode is switched off before the GPS fix is requested.
                setManualLoc(false)
                applyGpsFix(true)
            }
            SmallBtn("انتخاب از نقشه", Color(0xFF0F172A), Modifier.weight(1f), remember {
                { setPicking(true) }
            })
        }
        Text(
            "بعد از انتخاب موقعیت، آدرس پایین پر می‌شود و می‌توانید ویرایش کنید.",
            fontSize = 12.sp,
            color = chroma.muted
        )
    }
}
