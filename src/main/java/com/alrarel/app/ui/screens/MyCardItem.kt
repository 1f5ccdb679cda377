/*
 * Draws one entry in the user's own card list: a tappable thumbnail and name, a moderation chip,
 * reaction counts, a feed-visibility line and a set of action buttons. The MutableState holders it
 * receives are passed on to action objects that are built and run on each click. This composable
 * itself only reads printingId and printCost, and only to choose the print button's label. The
 * private helpers at the end each build one action object from their arguments and invoke it
 * straight away.
 */
package com.alrarel.app.ui.screens

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.alrarel.app.data.AlrarelApi
import com.alrarel.app.data.MyCard
import com.alrarel.app.ui.GradientButton
import com.alrarel.app.ui.theme.chroma
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun MyCardItem(
    card: MyCard,
    approved: Boolean,
    onOpenCard: (MyCard) -> Unit,
    scope: CoroutineScope,
    api: AlrarelApi,
    msg: MutableState<String>,
    cards: MutableState<List<MyCard>>,
    printCost: MutableState<Int>,
    printingId: MutableState<Long?>,
    context: Context,
    confirmPrint: MutableState<MyCard?>,
    onEditCard: (Long) -> Unit,
    siteUrl: String
) {
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // The 64dp thumbnail is clipped to rounded corners and is clickable. Its onClick is
            // the value OpenCardFirst builds from the open callback and this card.
            Box(
                Modifier
                    .size(64.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(chroma.line)
                    .clickable(onClick = OpenCardFirst(onOpenCard, card)),
                contentAlignment = Alignment.TopStart
            ) {
                // isNullOrBlank sends a null, empty or whitespace-only image address to the
                // centred placeholder text instead of AsyncImage.
                if (!card.cardImage.isNullOrBlank()) {
                    AsyncImage(
                        model = card.cardImage,
                        contentDescription = card.cardName,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop
                    )
                } else {
                    Text(
                        "بدون تصویر",
                        color = chroma.muted,
                        fontSize = 10.sp,
                        modifier = Modifier.align(Alignment.Center)
                    )
                }
            }
            // A null name shows as an empty string. weight(1f) gives the name all the width the
            // thumbnail and StatusChip leave, which pushes the chip to the row's end.
            Text(card.cardName ?: "", color = chroma.text, fontSize = 16.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f).clickable(onClick = OpenCardSecond(onOpenCard, card)))
            StatusChip(card.moderationStatus, card.pendingReason)
        }
        // Ratings show the total and then the count in parentheses. For example, ratingsTotal 42
        // and ratingsCount 10 render as "★ 42 (10)".
        Text("♥ ${card.likesCount}   👎 ${card.dislikesCount}   ★ ${card.ratingsTotal} (${card.ratingsCount})", color = chroma.muted, fontSize = 12.sp)
        if (card.showInFeed) {
            Text(card.feedRemainingDays?.let { "نمایش کارت فعال • $it روز باقی\u200cمانده" } ?: "نمایش کارت فعال", color = Color(0xFF16A34A), fontSize = 12.sp)
        } else {
            // The pending-request wording appears only when the card requested feed display and
            // approved is false. Every other hidden card gets the inactive wording.
            Text(
                if (card.requestedShowInFeed && !approved) "درخواست نمایش پس از تایید" else "نمایش کارت غیرفعال",
                color = chroma.muted,
                fontSize = 12.sp
            )
        }
        if (card.isDefault) {
            Text("کارت پیش\u200cفرض — از اطلاعات پروفایل ساخته می\u200cشود؛ برای تغییر، پروفایل را ویرایش کنید.", color = chroma.muted, fontSize = 12.sp)
        }
        GradientButton("مشاهده کارت", onClick = OpenCardThird(onOpenCard, card))
        // The visibility toggle exists only for approved users. Its label and colour (green or
        // muted) follow showInFeed.
        if (approved) {
            SmallBtn(
                if (card.showInFeed) "نمایش کارت: فعال" else "نمایش کارت: غیرفعال",
                if (card.showInFeed) Color(0xFF16A34A) else chroma.muted
            ) { toggleShowInFeed(scope, card, api, msg, cards, printCost) }
        }
        // The print button is hidden when printStatus is null, blank or the literal "none".
        val ps = card.printStatus
        if (!ps.isNullOrBlank() && ps != "none") {
            // The label is chosen in order. First, an in-progress label when printingId holds this
            // card's id. Next, a label with the price when the card is unpaid and printCost is
            // above 0; for example, an unpaid card with cost 5 shows "(5 امتیاز)". Otherwise, the
            // plain download label.
            SmallBtn(
                if (printingId.value == card.id) "در حال آماده\u200cسازی نسخه چاپی…"
                else if (!card.printPaid && printCost.value > 0) "🖨️ دانلود نسخه چاپی (${printCost.value} امتیاز)"
                else "🖨️ دانلود نسخه چاپی",
                Color(0xFF2563EB),
                modifier = Modifier.fillMaxWidth()
            ) { printCard(card, printingId, printCost, scope, context, api, msg, cards, confirmPrint) }
        }
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Default cards get no edit button, matching the note that they are built from the
            // profile. The buttons share the row through equal weight, four per row normally and
            // three for a default card.
            if (!card.isDefault) {
                SmallBtn("ویرایش", Color(0xFF0EA5E9), Modifier.weight(1f), EditCardAction(onEditCard, card))
            }
            SmallBtn("اشتراک", Color(0xFF7C3AED), Modifier.weight(1f)) { shareSiteUrl(context, siteUrl) }
            SmallBtn("سایت", Color(0xFF2563EB), Modifier.weight(1f)) { openSiteOnWeb(context, siteUrl) }
            SmallBtn("حذف", chroma.like, Modifier.weight(1f)) { deleteCard(scope, api, card, msg, cards, printCost) }
        }
    }
}

/**
 * Each click builds a fresh ToggleCardAction from the current arguments and invokes it.
 */
private fun toggleShowInFeed(scope: CoroutineScope, card: MyCard, api: AlrarelApi, msg: MutableState<String>, cards: MutableState<List<MyCard>>, printCost: MutableState<Int>) =
    ToggleCardAction(scope, card, api, msg, cards, printCost).invoke()

private fun printCard(
    card: MyCard, printingId: MutableState<Long?>, printCost: MutableState<Int>, scope: CoroutineScope, context: Context, api: AlrarelApi,
    msg: MutableState<String>, cards: MutableState<List<MyCard>>, confirmPrint: MutableState<MyCard?>,
) = PrintCardAction(card, printingId, printCost, scope, context, api, msg, cards, confirmPrint).invoke()

/**
 * Builds a ShareSiteAction for siteUrl and runs it at once.
 */
private fun shareSiteUrl(context: Context, siteUrl: String) = ShareSiteAction(context, siteUrl).invoke()

/**
 * Builds an OpenSiteAction for siteUrl and runs it at once.
 */
private fun openSiteOnWeb(context: Context, siteUrl: String) = OpenSiteAction(context, siteUrl).invoke()

/**
 * It receives the same shared states as the toggle helper: msg, cards and printCost.
 */
private fun deleteCard(scope: CoroutineScope, api: AlrarelApi, card: MyCard, msg: MutableState<String>, cards: MutableState<List<MyCard>>, printCost: MutableState<Int>) =
    DeleteCardAction(scope, api, card, msg, cards, printCost).invoke()
