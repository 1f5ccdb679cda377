/*
 * Renders a tappable preview under a chat message for the first web link found in its text.
 * firstPreviewUrl pulls that link out and normalises it, and ChatLinkPreview uses it as the key
 * for a preview state: the state starts from LinkPreviewCache.peek and is filled by
 * LinkPreviewCache.load unless known(url) already holds. The loaded LinkPreview's type and ids
 * decide the action on tap: a card opens through onOpenCard, a profile through onOpenProfile, and
 * anything else opens as a website. The same three cases also pick the accent colour, the image
 * layout and the extra labels.
 */
package com.alrarel.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.alrarel.app.data.AlrarelApi
import com.alrarel.app.data.LinkPreview
import com.alrarel.app.alrarelApp

private val PreviewUrlRegex = Regex(
    "(?i)((?:https?://|www\\.)[^\\s<>\"'\\]\\)]+)",
)

/**
 * Returns null for null or blank text, for text with no match, or when the cleaned link is shorter
 * than 10 characters.
 */
fun firstPreviewUrl(text: String?): String? {
    if (text.isNullOrBlank()) return null
    val raw = PreviewUrlRegex.find(text)?.value ?: return null
    // Strip trailing punctuation that usually follows a link in a sentence
    val clean = raw.dropLastWhile { it in ".,;:!?\u060c\u061b)]}'\"" }
    val full = if (clean.startsWith("www.", true)) "https://$clean" else clean
    return full.takeIf { it.length >= 10 }
}

@Composable
fun ChatLinkPreview(
    api: AlrarelApi,
    text: String?,
    onOpenCard: (Long) -> Unit,
    onOpenProfile: (Long) -> Unit,
) {
    // Because the call is keyed on text, the regex runs again only when the message text changes.
    // With no link, the composable emits nothing at all, not even the spacer.
    val url = remember(text) { firstPreviewUrl(text) } ?: return
    // The state is recreated when the URL changes, and it starts from whatever the cache's peek
    // returns, so a preview already seen can draw on the first frame.
    val preview = remember(url) { mutableStateOf(LinkPreviewCache.peek(url)) }
    // The effect is keyed on url, so a new URL cancels any load still running for the old one
    // before starting again.
    LaunchedEffect(url) {
        if (LinkPreviewCache.known(url)) return@LaunchedEffect
        preview.value = LinkPreviewCache.load(api, url)
    }
    // Until a preview exists, nothing is drawn.
    val p = preview.value ?: return
    val ctx = LocalContext.current
    // A card needs both the "card" type and a positive cardId, and a profile likewise needs a
    // positive userId; otherwise the preview falls back to a plain website link.
    val isCard = p.type == "card" && (p.cardId ?: 0L) > 0L
    val isProfile = p.type == "profile" && (p.userId ?: 0L) > 0L
    val accent = Color(if (isCard || isProfile) 0xFFC9A227L else 0xFF25D366L)

    fun open() {
        when {
            // isCard already requires cardId to be non-null and above zero, so the !! cannot throw
            // here; the same holds for userId on the next line.
            isCard -> onOpenCard(p.cardId!!)
            isProfile -> onOpenProfile(p.userId!!)
            else -> openWebsite(ctx, p.url.ifBlank { url })
        }
    }

    Spacer(Modifier.height(6.dp))
    // Width is capped at 280dp. Clipping comes before the background and the stripe, so both
    // follow the rounded corners.
    Row(
        Modifier
            .widthIn(max = 280.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(Color(0x0D000000))
            .drawBehind {
                // Accent stripe on the leading edge
                val stripe = 3.dp.toPx()
                // The stripe sits on the leading edge: x = 0 in left-to-right layouts, and x =
                // width − 3dp in right-to-left ones.
                val isRtl = layoutDirection == LayoutDirection.Rtl
                drawRect(
                    accent,
                    topLeft = androidx.compose.ui.geometry.Offset(
                        if (isRtl) size.width - stripe else 0f, 0f,
                    ),
                    size = androidx.compose.ui.geometry.Size(stripe, size.height),
                )
            }
            .clickable { open() }
            .padding(start = 3.dp),
    ) {
        Column(Modifier.weight(1f)) {
            // Profiles show their image inside the round avatar below, not as a banner.
            if (!isProfile && !p.image.isNullOrBlank()) {
                coil.compose.AsyncImage(
                    model = ctx.alrarelApp.media.model(p.image),
                    contentDescription = null,
                    modifier = Modifier
                        .fillMaxWidth()
                        .then(
                            if (isCard) Modifier.aspectRatio(1.7486339f)
                            else Modifier.height(150.dp),
                        )
                        .background(
                            if (isCard) Color.White else Color(0xFFEEEEEE),
                        ),
                    contentScale = if (isCard) ContentScale.Fit else ContentScale.Crop,
                )
            }
            Row(
                Modifier.padding(horizontal = 9.dp, vertical = 7.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                if (isProfile) {
                    Box(
                        Modifier
                            .size(48.dp)
                            .clip(CircleShape)
                            .background(Color(0xFFFFF7DC)),
                        contentAlignment = Alignment.Center,
                    ) {
                        if (!p.image.isNullOrBlank()) {
                            coil.compose.AsyncImage(
                                model = ctx.alrarelApp.media.model(p.image),
                                contentDescription = null,
                                modifier = Modifier.size(48.dp),
                                contentScale = ContentScale.Crop,
                            )
                        } else {
                            // With no profile image, the circle shows this emoji instead.
                            Text("🏪", fontSize = 20.sp)
                        }
                    }
                    Spacer(Modifier.width(9.dp))
                }
                Column {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        if (isCard || isProfile) {
                            Text(
                                if (isCard) "🪪 کارت ویزیت" else "🏪 پروفایل کسب\u200cوکار",
                                color = Color(0xFF8A6D00),
                                fontSize = 11.sp,
                                fontWeight = FontWeight.Bold,
                            )
                            Spacer(Modifier.width(6.dp))
                        }
                        Text(
                            (p.siteName?.takeIf { it.isNotBlank() } ?: p.domain.orEmpty()),
                            color = Color(0x99000000),
                            fontSize = 11.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                    if (!p.title.isNullOrBlank()) {
                        Text(
                            p.title,
                            color = Color(0xFF202020),
                            fontSize = 13.5.sp,
                            fontWeight = FontWeight.Bold,
                            lineHeight = 19.sp,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 2,
                            style = androidx.compose.ui.text.TextStyle(
                                textDirection = TextDirection.Content,
                            ),
                        )
                    }
                    if (!p.description.isNullOrBlank()) {
                        Text(
                            p.description,
                            color = Color(0xB3000000),
                            fontSize = 12.5.sp,
                            lineHeight = 18.sp,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 3,
                            style = androidx.compose.ui.text.TextStyle(
                                textDirection = TextDirection.Content,
                            ),
                        )
                    }
                    // Only cards and profiles get this call-to-action line; plain website previews
                    // end with the description.
                    if (isCard || isProfile) {
                        Spacer(Modifier.height(4.dp))
                        Text(
                            if (isCard) "مشاهده کارت ›" else "مشاهده پروفایل ›",
                            color = Color(0xFF075E54),
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                }
            }
        }
    }
}
