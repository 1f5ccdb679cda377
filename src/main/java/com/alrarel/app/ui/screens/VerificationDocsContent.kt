/*
 * Shows the required-documents heading, one green confirmation line for each entry in docs, and a
 * button that opens the image picker. This composable only reads docs and never writes to it. A
 * picked image comes back as a nullable Uri to whichever callback the launcher was registered
 * with.
 */
package com.alrarel.app.ui.screens

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.alrarel.app.ui.theme.chroma

/** «مدارک (حداقل یک تصویر) *» + لیست اسناد بارگذاری‌شده + دکمهٔ افزودن سند. */
@Composable
internal fun VerificationDocsContent(
    docs: MutableState<List<String>>,
    picker: ManagedActivityResultLauncher<String, Uri?>,
) {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The URL strings are never displayed, only their positions. Index 0 prints as i + 1 = 1,
        // so three docs show lines numbered 1 to 3.
        Text(
            text = "مدارک (حداقل یک تصویر) *",
            color = chroma.text,
            fontWeight = FontWeight.SemiBold,
        )
        // نمایش وضعیت هر سند بارگذاری‌شده (چک سبز)
        docs.value.forEachIndexed { i, _ ->
            Text(
                text = "سند ${i + 1} بارگذاری شد ✓",
                color = Color(0xFF16A34A),
                fontSize = 12.sp,
            )
        }
        SmallBtn("افزودن سند", chroma.accent) {
            picker.launch("image/*")
        }
    }
}
