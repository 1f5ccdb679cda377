/*
 * Lists the user's own cards and runs their actions against the API. The first composition loads
 * the cards and the print cost together through reloadMyCards. Each card row gets the shared
 * states, so its actions can write the message line, mark a running print or request print
 * confirmation. A confirmed print goes to ConfirmPrintAction. downloadPrint fetches the print
 * file, saves it to the gallery and reloads the list.
 */
package com.alrarel.app.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.alrarel.app.data.AlrarelApi
import com.alrarel.app.data.MyCard
import com.alrarel.app.data.apiMessage
import com.alrarel.app.ui.EmptyHint
import com.alrarel.app.ui.GlassCard
import com.alrarel.app.ui.GradientButton
import com.alrarel.app.ui.ScreenHeader
import com.alrarel.app.ui.saveUrlToGalleryUri
import com.alrarel.app.ui.theme.chroma
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** The user's own cards with their feed, print, edit, share, site and delete actions. */
@Composable
internal fun MyCardsScreen(
    api: AlrarelApi,
    onBack: () -> Unit,
    onOpenCard: (MyCard) -> Unit,
    onEditCard: (Long) -> Unit,
    onNewCard: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // Empty means no message; the line is shown only when it is not blank.
    val msg = remember { mutableStateOf("") }
    val cards = remember { mutableStateOf<List<MyCard>>(emptyList()) }
    val printCost = remember { mutableStateOf(0) }
    // The id of the card whose print is running, or null when none is.
    val printingId = remember { mutableStateOf<Long?>(null) }
    // A non-null card opens the confirmation dialog at the bottom of this screen.
    val confirmPrint = remember { mutableStateOf<MyCard?>(null) }
    // Set only after the first reload attempt, whether it succeeded or not, so the empty hint
    // waits for it.
    val loaded = remember { mutableStateOf(false) }
    LaunchedEffect(Unit) {
        reloadMyCards(api, cards, printCost)
        loaded.value = true
    }

    Column(Modifier.fillMaxSize()) {
        ScreenHeader("کارت‌های من", onBack)
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            GradientButton("ساخت کارت جدید", onClick = onNewCard)
            GlassCard(Modifier.fillMaxWidth()) { MyCardsPrintNotice(printCost) }
            if (msg.value.isNotBlank()) Text(msg.value, color = chroma.accent, fontSize = 13.sp)
            if (loaded.value && cards.value.isEmpty()) EmptyHint("هنوز کارتی نساخته‌اید")
            cards.value.forEach { card ->
                GlassCard(Modifier.fillMaxWidth()) {
                    // The second argument tells whether the card counts as approved. A null
                    // moderation status is treated the same as "approved".
                    MyCardItem(
                        card, card.moderationStatus == null || card.moderationStatus == "approved", onOpenCard, scope, api, msg,
                        cards, printCost, printingId, context, confirmPrint, onEditCard, card.url.orEmpty(),
                    )
                }
            }
        }
    }

    // Declared after the screen content, so the dialog opens over it. Its text quotes the current
    // print cost.
    confirmPrint.value?.let { card ->
        AlertDialog(
            onDismissRequest = DismissConfirmPrintAction(confirmPrint),
            title = { Text("دانلود نسخه چاپی") },
            text = { Text("برای دانلود نسخه چاپی «${card.cardName.orEmpty()}» ${printCost.value} امتیاز از حساب شما کسر می‌شود.") },
            confirmButton = {
                TextButton(onClick = ConfirmPrintAction(card, confirmPrint, scope, printingId, context, api, msg, cards, printCost)) {
                    Text("پرداخت و دانلود")
                }
            },
            dismissButton = { TextButton(onClick = DismissConfirmPrintAction(confirmPrint)) { Text("انصراف") } },
        )
    }
}

/** Reloads the list and the print cost; a failed request keeps what is shown. */
internal suspend fun reloadMyCards(api: AlrarelApi, cards: MutableState<List<MyCard>>, printCost: MutableState<Int>) {
    // The list and the cost are updated together from the same response.
    val data = runCatching { api.myCards().data }.getOrNull() ?: return
    cards.value = data.cards
    printCost.value = data.printCardCost
}

/**
 * Asks the server for the card's print file (charging the cost when unpaid), saves it to the gallery
 * and reloads the list. printingId marks the card until it ends.
 */
internal fun downloadPrint(
    scope: CoroutineScope,
    printingId: MutableState<Long?>,
    context: Context,
    api: AlrarelApi,
    msg: MutableState<String>,
    cards: MutableState<List<MyCard>>,
    printCost: MutableState<Int>,
    card: MyCard,
) {
    // Set before the launch so the row is marked at once. It is cleared as the coroutine's last
    // step.
    printingId.value = card.id
    scope.launch {
        // Only the request is wrapped, so res holds either the response or the exception for the
        // message below.
        val res = runCatching { api.printCard(card.id) }
        val data = res.getOrNull()?.data
        val url = data?.downloadUrl
        // Success needs both the success flag and a non-blank download URL. For example, success
        // with an empty URL goes to the failure branch.
        if (res.getOrNull()?.success == true && !url.isNullOrBlank()) {
            val saved = saveUrlToGalleryUri(context, url)
            // When the save worked, the server's message is preferred. A failed save gets its own
            // text, and the list is reloaded in both cases.
            msg.value = if (saved != null) data.message ?: "نسخه چاپی در گالری ذخیره شد" else "ذخیره نسخه چاپی انجام نشد"
            reloadMyCards(api, cards, printCost)
        } else {
            // The message is chosen in this order: the exception's API message, then the server's
            // message, then the fixed text.
            msg.value = res.exceptionOrNull()?.apiMessage("دریافت نسخه چاپی ناموفق بود") ?: data?.message ?: "دریافت نسخه چاپی ناموفق بود"
        }
        printingId.value = null
    }
}
