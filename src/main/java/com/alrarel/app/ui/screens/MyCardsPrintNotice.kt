/*
 * Composable notice on the card list about downloading print-quality card files. A bold heading
 * sits above a muted body whose wording depends on printCost. The body reads that state on each
 * composition, so a change to it recomposes the text.
 */
package com.alrarel.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.alrarel.app.ui.theme.chroma

@Composable
internal fun MyCardsPrintNotice(printCost: MutableState<Int>) {
    Column(
        Modifier.padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            "🖨️ نسخه چاپی کارت ویزیت",
            color = chroma.text,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
        )
        // When printCost is above zero, the body states that cost in points, charged once per
        // design version, with repeat downloads free. At zero or below, it says the download is
        // currently free. For example, printCost 5 shows the paid wording with 5 inserted.
        Text(
            if (printCost.value > 0)
                "فایل باکیفیت مخصوص چاپ هر کارت (حدود ۶۰۰ DPI در اندازه استاندارد ۸.۵×۵.۵ سانتی‌متر) را می‌توانید با پرداخت ${printCost.value} امتیاز دانلود کنید. برای هر نسخه از طرح فقط یک بار امتیاز کسر می‌شود و دانلود دوباره همان نسخه رایگان است."
            else
                "دانلود فایل باکیفیت مخصوص چاپ هر کارت (حدود ۶۰۰ DPI در اندازه استاندارد ۸.۵×۵.۵ سانتی‌متر) در حال حاضر رایگان است.",
            color = chroma.muted,
            fontSize = 12.sp,
            lineHeight = 20.sp,
        )
    }
}
