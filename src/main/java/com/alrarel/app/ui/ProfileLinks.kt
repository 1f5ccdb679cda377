/*
 * Renders a wrapping row of round, tappable contact icons for a profile and routes each tap to a
 * matching app, the dialer, a mail client or a web page. ProfileLinkIcons adds one entry for each
 * non-blank field, and each entry's click handler turns the raw text into a URI. handleFrom cuts
 * URLs and "@" down to a bare handle, and iranPhoneDigits turns a number into a digit string that
 * starts with 98. The per-service openers then call openInApp, which tries the listed packages in
 * order, then a generic handler for non-web URIs, and finally hands the fallback URL to
 * openWebsite.
 */
package com.alrarel.app.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.alrarel.app.R
import com.alrarel.app.ui.theme.chroma

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ProfileLinkIcons(
    phone: String?,
    email: String?,
    website: String?,
    instagram: String?,
    telegram: String?,
    whatsapp: String?,
    eitaa: String? = null,
    bale: String? = null,
    rubika: String? = null,
    modifier: Modifier = Modifier
) {
    // Read once during composition and captured by each click handler, so the handlers need no
    // composable scope of their own.
    val context = LocalContext.current
    // Rebuilt on every recomposition. The order of the checks below is the order the icons are
    // shown in.
    val items = mutableListOf<LinkIcon>()

    // Branded icons come first, then the generic contact/web links.
    if (!whatsapp.isNullOrBlank()) items += LinkIcon("", Brush.linearGradient(listOf(Color(0xFF25D366), Color(0xFF128C7E))), drawable = R.drawable.ic_brand_whatsapp) { openWhatsapp(it, whatsapp) }
    if (!instagram.isNullOrBlank()) items += LinkIcon("", Brush.linearGradient(listOf(Color(0xFFFEDA75), Color(0xFFFA7E1E), Color(0xFFD62976), Color(0xFF962FBF), Color(0xFF4F5BD5))), drawable = R.drawable.ic_brand_instagram) { openInstagram(it, instagram) }
    if (!telegram.isNullOrBlank()) items += LinkIcon("", Brush.linearGradient(listOf(Color(0xFF37AEE2), Color(0xFF1E96C8))), drawable = R.drawable.ic_brand_telegram) { openTelegram(it, telegram) }
    if (!eitaa.isNullOrBlank()) items += LinkIcon("", Brush.linearGradient(listOf(Color(0xFFF36C00), Color(0xFFE65100))), drawable = R.drawable.ic_brand_eitaa) { openEitaa(it, eitaa) }
    if (!bale.isNullOrBlank()) items += LinkIcon("", Brush.linearGradient(listOf(Color(0xFF00ADEF), Color(0xFF0088CC))), drawable = R.drawable.ic_brand_bale) { openBale(it, bale) }
    if (!rubika.isNullOrBlank()) items += LinkIcon("", Brush.linearGradient(listOf(Color(0xFF9B3DC8), Color(0xFF6A1B9A))), drawable = R.drawable.ic_brand_rubika) { openRubika(it, rubika) }
    // ACTION_DIAL only fills in the dialer and places no call. If no app handles it, startSafely
    // returns false and the tap does nothing.
    if (!phone.isNullOrBlank()) items += LinkIcon("", Brush.linearGradient(listOf(Color(0xFF34D399), Color(0xFF059669))), Icons.Filled.Phone) { it.startSafely(Intent(Intent.ACTION_DIAL, Uri.parse("" + phone.trim()))) }
    // ACTION_SENDTO with a mailto: URI is answered only by apps that send mail.
    if (!email.isNullOrBlank()) items += LinkIcon("", Brush.linearGradient(listOf(Color(0xFFF87171), Color(0xFFDC2626))), Icons.Filled.Email) { it.startSafely(Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:${email.trim()}"))) }
    if (!website.isNullOrBlank()) items += LinkIcon("", Brush.linearGradient(listOf(Color(0xFF818CF8), Color(0xFF4F46E5))), Icons.Filled.Language) { openWebsite(it, website.trim()) }

    // Returning here emits nothing, so a profile with no links leaves no empty row or spacing
    // behind.
    if (items.isEmpty()) return
    FlowRow(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(14.dp, Alignment.CenterHorizontally),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        items.forEach { item ->
            Column(
                modifier = Modifier
                    .width(64.dp)
                    .clickable { item.onClick(context) }
                    .semantics { contentDescription = item.label },
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                Box(
                    modifier = Modifier
                        .size(52.dp)
                        .clip(CircleShape)
                        .background(item.background),
                    contentAlignment = Alignment.Center
                ) {
                    // A drawable resource takes precedence over a vector icon. If an entry has
                    // neither, the circle is drawn empty.
                    item.drawable
                        ?.let { Icon(painterResource(it), contentDescription = null, modifier = Modifier.size(26.dp), tint = Color.White) }
                        ?: item.vector?.let { Icon(it, contentDescription = null, modifier = Modifier.size(26.dp), tint = Color.White) }
                }
                Text(
                    text = item.label,
                    color = chroma.muted,
                    fontSize = 11.sp,
                    textAlign = TextAlign.Center
                )
            }
        }
    }
}

/**
 * The NEW_TASK flag is needed when the context is not an Activity. runCatching turns any failure
 * to launch, such as a missing handler, into false instead of a crash.
 */
private fun Context.startSafely(intent: Intent): Boolean =
    runCatching { startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }.isSuccess

private fun Context.openInApp(appUri: Uri, packages: List<String>, webUrl: String) {
    // Try the installed app(s) first, then any handler for a non-web URI; if
    // nothing opens it, fall back to the web URL.
    for (pkg in packages) {
        // An intent pinned to a package that is not installed fails to start, so the loop moves on
        // to the next package.
        if (startSafely(Intent(Intent.ACTION_VIEW, appUri).setPackage(pkg))) return
    }
    if (appUri.scheme == "http" || appUri.scheme == "https" || !startSafely(Intent(Intent.ACTION_VIEW, appUri))) {
        openWebsite(this, webUrl)
    }
}

// Pull just the handle out of whatever was entered: "@user", "user",
// "https://instagram.com/user/", "t.me/user/", etc. -> "user".
private fun handleFrom(raw: String, hosts: List<String>): String {
    // Only the first host in list order that occurs in the text is cut off. The match is made on
    // the lowercase copy, but the handle is taken from the original text, so its case is kept.
    var s = raw.trim()
    val lower = s.lowercase()
    for (host in hosts) {
        val idx = lower.indexOf(host)
        if (idx >= 0) {
            s = s.substring(idx + host.length)
            break
        }
    }
    s = s.removePrefix("@")
    s = s.substringBefore('?').substringBefore('/').trim()
    return s
}

private fun iranPhoneDigits(raw: String): String {
    // Extended Arabic-Indic and Arabic-Indic digits are mapped to ASCII digits before every
    // non-digit is dropped.
    var s = raw.map { ch ->
        when (ch) {
            in '\u06F0'..'\u06F9' -> ('0' + (ch - '\u06F0'))
            in '\u0660'..'\u0669' -> ('0' + (ch - '\u0660'))
            else -> ch
        }
    }.filter { it.isDigit() }.joinToString(separator = "")

    // Examples: "0912 345 6789" gives "09123456789" and then "989123456789". "0098912…" loses the
    // 00 first. A bare "9123456789" gets 98 prepended. Input that already starts with 98 is left
    // unchanged.
    if (s.startsWith("00")) s = s.drop(2)
    if (s.startsWith("0")) s = "98" + s.drop(1)
    if (s.length == 10 && s.startsWith("9")) s = "98$s"
    return s
}

private fun looksLikePhone(raw: String): Boolean {
    val phoneChars = "+ ۰۱۲۳۴۵۶۷۸۹٠١٢٣٤٥٦٧٨٩- "
    val s = raw.trim()
    if (s.isBlank()) return false
    // At least 10 digits must remain after normalization, and every character must be a digit,
    // "+", a space or "-". So "+98 912 345 6789" passes, while "@user" and "user123" fail.
    return iranPhoneDigits(s).length >= 10 && s.all { it.isDigit() || it in phoneChars }
}

private fun openWhatsapp(context: Context, raw: String) {
    val lower = raw.lowercase()
    val webUrl: String
    if (lower.contains("") || lower.contains("whatsapp.com")) {
        val phone = iranPhoneDigits(handleFrom(raw, listOf("", "whatsapp.com/send?phone=", "api.whatsapp.com/send?phone=")))
        webUrl = if (phone.isNotBlank()) "https://wa.me/$phone" else if (lower.startsWith("http")) raw.trim() else "https://${raw.trim()}"
    } else {
        webUrl = "https://wa.me/${iranPhoneDigits(raw)}"
    }
    // Because the URI is https, openInApp tries the two packages and then goes straight to
    // openWebsite.
    context.openInApp(Uri.parse(webUrl), listOf("com.whatsapp", "com.whatsapp.w4b"), webUrl)
}

private fun openInstagram(context: Context, raw: String) {
    val handle = handleFrom(raw, listOf("instagram.com/", "instagr.am/"))
    // A blank handle, for example from "instagram.com/", makes the tap do nothing.
    if (handle.isBlank()) return
    // The "/_u/" profile URL is handed to the Instagram app; the plain profile
    // URL is the web fallback.
    val url = "https://instagram.com/_u/$handle"
    context.openInApp(Uri.parse(url), listOf("com.instagram.android"), "https://instagram.com/$handle")
}

private fun openTelegram(context: Context, raw: String) {
    val handle = handleFrom(raw, listOf("", "telegram.me/", "telegram.dog/"))
    if (handle.isBlank()) return
    val digits = handle.removePrefix("+")
    // The "+" is removed only for the phone check. A username never passes it, since it contains
    // letters.
    val isPhone = looksLikePhone(digits)
    val phone = iranPhoneDigits(handle)
    val webUrl = if (isPhone) "https://t.me/+$phone" else "https://t.me/$handle"
    val uri = Uri.parse(if (isPhone) "tg://resolve?phone=$phone" else "tg://resolve?domain=$handle")
    context.openInApp(uri, listOf("org.telegram.messenger", "org.telegram.messenger.web", "org.thunderdog.challegram"), webUrl)
}

private fun openEitaa(context: Context, raw: String) {
    val handle = handleFrom(raw, listOf("", ""))
    if (handle.isBlank()) return
    context.openInApp(Uri.parse("eitaa://user?username=$handle"), listOf("", ""), "" + handle)
}

private fun openBale(context: Context, raw: String) {
    val handle = handleFrom(raw, listOf("", "bale.ai/"))
    if (handle.isBlank()) return
    val url = "" + handle
    // The same string is used both as the app URI and as the fallback URL.
    context.openInApp(Uri.parse(url), listOf("ir.nasim"), url)
}

private fun openRubika(context: Context, raw: String) {
    val handle = handleFrom(raw, listOf("rubika.ir/"))
    if (handle.isBlank()) return
    val url = "https://rubika.ir/$handle"
    // The app URI is an https URL, so after both packages fail, the same URL goes to openWebsite.
    context.openInApp(Uri.parse(url), listOf("app.rubika", "app.myket.rubika"), url)
}
