/*
 * Renders a point-purchase card whose button sends the user to the site's wallet page rather than
 * buying inside the app. The composable keeps one remembered opening flag. A click sets it, which
 * disables the button and swaps its label, and the trailing lambda passed to openAlrarelSite
 * clears it so the button works again.
 */
package com.alrarel.app.billing

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.alrarel.app.data.AlrarelApi
import com.alrarel.app.ui.GlassCard
import com.alrarel.app.ui.GradientButton
import com.alrarel.app.ui.openAlrarelSite
import com.alrarel.app.ui.theme.chroma

/** Wallet page on the Alrarel site where points are bought. */
private const val SITE_WALLET_PATH = "/creditpoint/"

@Composable
fun PointStoreSection(api: AlrarelApi, onCreditsChanged: (Int) -> Unit) {
    val context = LocalContext.current
    // Scope tied to this composable, used as the receiver for openAlrarelSite so the site launch
    // runs outside the click handler.
    val scope = rememberCoroutineScope()
    // Kept across recompositions by remember. While it is true the button stays disabled, so
    // repeated taps cannot start a second launch.
    var opening by remember { mutableStateOf(false) }

    GlassCard(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text("خرید امتیاز", color = chroma.text, fontWeight = FontWeight.Bold)
            Text(
                "بسته‌های امتیاز در کیف امتیاز شما در سایت کارتفا خریداری می‌شوند. " +
                    "ورود به سایت خودکار انجام می‌شود.",
                color = chroma.muted, fontSize = 12.sp
            )
            GradientButton(
                text = if (opening) "در حال ورود به سایت…" else "خرید امتیاز",
                enabled = !opening,
                modifier = Modifier.fillMaxWidth(),
                onClick = {
                    opening = true
                    scope.openAlrarelSite(context, api, SITE_WALLET_PATH) { opening = false }
                },
            )
        }
    }
}
