/*
 * Helpers that open links, directions and the site outside the app, plus a composable card that
 * shows a link with open and share actions and a QR code. Each URL entry point first gives a
 * scheme-less URL an https scheme. openInBrowser picks an external package and falls back to
 * openWebsite. openAlrarelSite resolves a redirect target, asks the API for an SSO link and hands
 * the result to openWebsite. SiteLinkCard builds its QR image with qrBitmap and hides it when
 * encoding fails.
 */
package com.alrarel.app.ui

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.alrarel.app.data.AlrarelApi
import com.alrarel.app.ui.theme.chroma
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** باز کردن لینک با برنامهٔ پیش‌فرض؛ در صورت خطا با انتخابگر برنامه */
fun openWebsite(context: Context, url: String = "https://www.alrarel.com") {
    val safeUrl =
        when {
            url.startsWith("http://") || url.startsWith("https://") -> url
            url.startsWith("//") -> "https:$url"
            else -> "https://$url"
        }
    val genericWeb =
        Intent(Intent.ACTION_VIEW, Uri.parse(safeUrl)).apply {
            addCategory(Intent.CATEGORY_BROWSABLE)
            // NEW_TASK lets startActivity work when the context is not an Activity, such as an
            // application context.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
    // If the direct launch throws, for example because no activity matches, a chooser is tried; a
    // failure there is ignored, so the call can end without opening anything.
    runCatching { context.startActivity(genericWeb) }
        .onFailure {
            runCatching {
                context.startActivity(
                    Intent.createChooser(genericWeb, "باز کردن لینک").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                )
            }
        }
}

/** باز کردن سایت توسط مرورگر واقعی (نه WebView برنامه) */
fun openInBrowser(context: Context, url: String) {
    val safeUrl =
        when {
            url.startsWith("http://") || url.startsWith("https://") -> url
            url.startsWith("//") -> "https:$url"
            else -> "https://$url"
        }
    val uri = Uri.parse(safeUrl)
    val pm = context.packageManager
    val self = context.packageName

    // Handlers are looked up with a fixed https address instead of the target URI, so the list
    // reflects apps that handle generic web links.
    fun viewIntent(): Intent =
        Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/"))
            .addCategory(Intent.CATEGORY_BROWSABLE)

    // Drops this app's own package so the link never resolves back into the app, then removes
    // duplicate packages.
    val handlers =
        runCatching { pm.queryIntentActivities(viewIntent(), 0) }
            .getOrDefault(emptyList())
            .map { it.activityInfo.packageName }
            .filter { it != self }
            .distinct()

    // The system's default web handler, or null when none is set or the lookup throws.
    val defaultPkg =
        runCatching {
            pm.resolveActivity(viewIntent(), PackageManager.MATCH_DEFAULT_ONLY)
                ?.activityInfo
                ?.packageName
        }.getOrNull()

    // Order is the default handler, then the hardcoded preferred package if it is installed, then
    // all remaining handlers; distinct keeps only the first position of each.
    val orderedPackages =
        buildList {
            if (defaultPkg != null && handlers.contains(defaultPkg)) add(defaultPkg)
            listOf(
                "com.android.chrome",
            ).filter { handlers.contains(it) }.forEach(::add)
            addAll(handlers)
        }.distinct()

    for (pkg in orderedPackages) {
        val ok =
            runCatching {
                // setPackage pins the launch to one app; an exception moves the loop on to the
                // next package.
                context.startActivity(
                    Intent(Intent.ACTION_VIEW, uri)
                        .addCategory(Intent.CATEGORY_BROWSABLE)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .setPackage(pkg),
                )
                true
            }.getOrDefault(false)
        if (ok) return
    }
    // Reached only when the list is empty or every launch failed.
    openWebsite(context, safeUrl)
}

/** مسیریابی موقعیت فعلی تا مقصد با برنامهٔ نقشهٔ گوشی (گوگل/سایر) */
fun openOsNavigation(context: Context, lat: Double, lng: Double, label: String = "") {
    // Builds the geo query, e.g. lat 35.7, lng 51.4 and label "Home" give "35.7,51.4(Home)", which
    // is URI-encoded below; a blank label adds nothing.
    val q =
        buildString {
            append(lat).append(",").append(lng)
            if (label.isNotBlank()) {
                append("(").append(label).append(")")
            }
        }
    val navIntent =
        Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=$lat,$lng"))
    val webNav =
        Intent(
            Intent.ACTION_VIEW,
            Uri.parse("https://www.google.com/maps/dir/?api=1&destination=$lat,$lng"),
        )
    val geoIntent = Intent(Intent.ACTION_VIEW, Uri.parse("geo:$lat,$lng?q=${Uri.encode(q)}"))
    // Tries turn-by-turn navigation, then a web directions URL, then a generic geo URI, stopping
    // at the first launch that does not throw; if all three fail, nothing happens.
    listOf(navIntent, webNav, geoIntent).forEach { intent ->
        val ok =
            runCatching {
                context.startActivity(intent)
                true
            }.getOrDefault(false)
        if (ok) return
    }
}

/** دریافت لینک SSO از API و باز کردن مرورگر */
fun CoroutineScope.openAlrarelSite(
    context: Context,
    api: AlrarelApi,
    redirect: String? = null,
    onDone: () -> Unit = {},
) {
    launch {
        val target =
            when {
                redirect.isNullOrBlank() -> "https://www.alrarel.com"
                redirect.startsWith("http://") || redirect.startsWith("https://") -> redirect
                else -> "https://www.alrarel.com$redirect"
            }
        val sso =
            runCatching {
                // Any exception from the request, or a null data or url, yields null here.
                api.sso(mapOf("redirect" to target)).data?.url
            }.getOrNull()
        // A blank SSO URL falls back to the plain target, so the site still opens without a
        // signed-in session.
        val link = sso?.takeIf { it.isNotBlank() } ?: target
        openWebsite(context, link)
        // Runs after the open attempt whether or not the SSO request worked.
        onDone()
    }
}

/**
 * Encodes content as a size-by-size QR bitmap with UTF-8 text and a one-module quiet zone; encode
 * can throw, which callers must handle.
 */
fun qrBitmap(content: String, size: Int = 512): Bitmap {
    val hints = mapOf(
        EncodeHintType.CHARACTER_SET to "UTF-8",
        EncodeHintType.MARGIN to 1,
    )
    val bitMatrix = QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, size, size, hints)
    val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
    for (x in 0 until size) {
        for (y in 0 until size) {
            // Sets pixels one at a time, so a 512 size makes 262,144 setPixel calls; set modules
            // become an opaque dark color and the rest white.
            bmp.setPixel(x, y, if (bitMatrix[x, y]) 0xFF0F172A.toInt() else 0xFFFFFFFF.toInt())
        }
    }
    return bmp
}

/** دکمه باز کردن سایت + QR لینک اختصاص یافته */
@Composable
fun SiteLinkCard(
    url: String,
    title: String,
    shareLabel: String = "اشتراک‌گذاری لینک",
    modifier: Modifier = Modifier.fillMaxWidth(),
) {
    val context = LocalContext.current
    // Keyed on url so the bitmap is encoded again only when the link changes; a null result hides
    // the QR section.
    val qr = remember(url) { runCatching { qrBitmap(url) }.getOrNull() }
    GlassCard(modifier) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(title, color = chroma.text, fontWeight = FontWeight.Bold)
            Text(
                url,
                color = chroma.accent,
                fontSize = 13.sp,
                textAlign = TextAlign.Center,
                maxLines = 3,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.clickable { openInBrowser(context, url) },
            )
            GradientButton("باز کردن در سایت", onClick = { openInBrowser(context, url) })
            GradientButton(shareLabel, onClick = { sharePlain(context, url) })
            qr?.let {
                Image(
                    bitmap = it.asImageBitmap(),
                    contentDescription = "بارکد لینک",
                    modifier = Modifier.size(200.dp),
                )
                Text(
                    "بارکد لینک صفحه در سایت — با دوربین اسکن کنید",
                    color = chroma.muted,
                    fontSize = 12.sp,
                    textAlign = TextAlign.Center,
                )
            }
        }
    }
}
