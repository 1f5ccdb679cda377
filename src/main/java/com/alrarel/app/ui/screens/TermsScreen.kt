/*
 * Shows the site terms in a sheet and records the user's agreement through the API.
 * TermsAgreementScreen fetches the terms once, then renders the version details, the HTML body
 * through TermsHtml, an agreement checkbox and a submit button. Submitting sends the shown version
 * to acceptTerms and calls onAccepted only on a successful response; failures stay on screen as
 * status text. The canDismiss flag controls whether Back, the header action and a close button can
 * call onDismiss.
 */
package com.alrarel.app.ui.screens

import android.webkit.WebView
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.alrarel.app.data.AlrarelApi
import com.alrarel.app.data.SiteTerms
import com.alrarel.app.data.apiMessage
import com.alrarel.app.ui.GlassCard
import com.alrarel.app.ui.GradientButton
import com.alrarel.app.ui.ScreenHeader
import com.alrarel.app.ui.theme.chroma
import kotlinx.coroutines.launch

/**
 * Shows the terms HTML inside a right-to-left styled page in a WebView with scripts disabled.
 */
@Composable
fun TermsHtml(html: String, modifier: Modifier = Modifier) {
    // The wrapped page is keyed on html, so it is rebuilt only when the content string changes,
    // not on every recomposition.
    val doc = remember(html) {
        "<!DOCTYPE html><html dir=\"rtl\" lang=\"fa\"><head>\n<meta charset=\"utf-8\">\n<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">\n<style>\nbody{font-family:sans-serif;font-size:15px;line-height:1.85;color:#1e293b;padding:4px;margin:0;background:transparent}\nh2,h3{font-size:16px;margin:14px 0 6px}\np,li{margin:0 0 8px}\nul{padding-right:18px}\n</style></head><body>" +
            html + "</body></html>"
    }
    // The factory creates the WebView once, while update runs after creation and on
    // recompositions, reloading the page into the same view.
    AndroidView(
        factory = { ctx ->
            WebView(ctx).apply {
                settings.javaScriptEnabled = false
                settings.defaultTextEncodingName = "utf-8"
                isVerticalScrollBarEnabled = true
                // Zero is a fully transparent colour, which together with the body's transparent
                // background lets the surrounding card show through.
                setBackgroundColor(0)
            }
        },
        modifier = modifier,
        update = { wv -> wv.loadDataWithBaseURL("https://www.storefront.example/", doc, "text/html", "UTF-8", null) }
    )
}

@Composable
fun TermsAgreementScreen(api: AlrarelApi, message: String? = null, canDismiss: Boolean, onAccepted: () -> Unit, onDismiss: () -> Unit) {
    // The scope belongs to this composable, so a submit that is still running is cancelled when
    // the screen leaves composition.
    val scope = rememberCoroutineScope()
    var terms by remember { mutableStateOf<SiteTerms?>(null) }
    var agreed by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    // Status starts as the caller's message and is later replaced by load or submit errors.
    var status by remember { mutableStateOf(message.orEmpty()) }

    // This runs once per entry into composition, and runCatching turns any fetch error into null
    // terms plus a failure status.
    LaunchedEffect(Unit) {
        terms = runCatching { api.siteTerms().data }.getOrNull()
        if (terms == null) status = "دریافت قوانین ناموفق بود. اتصال را بررسی کنید."
    }
    // Back closes the sheet only when it can be dismissed. A forced sheet leaves Back to the
    // activity, which sends the app to the background, so the user cannot leave without accepting.
    BackHandler(enabled = canDismiss) { onDismiss() }

    Column(Modifier.fillMaxSize().background(chroma.page), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // The header's back action is ignored when the sheet is forced.
        ScreenHeader("قوانین و مقررات") { if (canDismiss) onDismiss() }
        // Copying the delegated state into a local lets the null check smart-cast it for the
        // branch below.
        val item = terms
        if (item == null) {
            // Before the terms arrive this shows the failure status if there is one, otherwise a
            // loading text.
            Text(status.ifBlank { "در حال بارگذاری..." }, color = chroma.muted, modifier = Modifier.padding(20.dp))
        } else {
            Column(
                Modifier.fillMaxSize().padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start
            ) {
                if (!message.isNullOrBlank()) Text(message, color = chroma.text, fontSize = 14.sp)
                Text(item.title ?: "شرایط و مقررات", color = chroma.text, fontSize = 18.sp)
                // The update suffix is added only when updatedDisplay is non-blank. For example,
                // version 3 with no date shows just the version label.
                Text("نسخه ${item.version}${if (!item.updatedDisplay.isNullOrBlank()) " — به‌روزرسانی ${item.updatedDisplay}" else ""}", color = chroma.muted, fontSize = 12.sp)
                // weight(1f) lets the card take the height left over, so the checkbox and buttons
                // stay on screen while the HTML scrolls inside it.
                GlassCard(modifier = Modifier.fillMaxWidth().weight(1f)) { TermsHtml(item.content.orEmpty(), Modifier.fillMaxSize().padding(8.dp)) }
                // The whole row toggles agreement, not just the checkbox.
                Row(
                    Modifier.fillMaxWidth().clickable { agreed = !agreed },
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Checkbox(checked = agreed, onCheckedChange = { agreed = it }, colors = CheckboxDefaults.colors(chroma.accent))
                    Text(item.checkboxText ?: "شرایط و مقررات را خواندم و موافقم", color = chroma.text, fontSize = 14.sp)
                }
                if (status.isNotBlank()) Text(status, color = chroma.muted, fontSize = 13.sp)
                // The button stays disabled until the box is ticked and while a request is
                // running, which blocks duplicate submissions.
                GradientButton(
                    text = if (busy) "در حال ثبت..." else item.agreeText ?: "موافقم و ادامه می‌دهم",
                    enabled = agreed && !busy,
                    onClick = {
                        scope.launch {
                            busy = true
                            try {
                                // The version sent is the one displayed, tying the agreement to
                                // that text.
                                val response = api.acceptTerms(mapOf("version" to item.version))
                                if (response.success) {
                                    onAccepted()
                                } else {
                                    // The server message comes first, then the terms' own
                                    // must-agree text, then a fixed fallback.
                                    status = response.data?.message ?: item.mustAgreeMessage ?: "ثبت موافقت ناموفق بود"
                                }
                            } catch (error: Exception) {
                                status = error.apiMessage("اتصال اینترنت برقرار نیست. اینترنت گوشی را روشن کنید و دوباره تلاش کنید.")
                            } finally {
                                // Busy is cleared on every outcome, so the button becomes usable
                                // again after an error.
                                busy = false
                            }
                        }
                    }
                )
                // A close button appears only when dismissal is allowed.
                if (canDismiss) GradientButton("بستن", onClick = onDismiss)
            }
        }
    }
}
