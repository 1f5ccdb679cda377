package com.alrarel.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.alrarel.app.billing.PointStoreSection
import com.alrarel.app.data.AlrarelApi
import com.alrarel.app.data.CreditHistoryItem
import com.alrarel.app.data.Wallet
import com.alrarel.app.data.apiMessage
import com.alrarel.app.ui.EmptyHint
import com.alrarel.app.ui.GlassCard
import com.alrarel.app.ui.GradientButton
import com.alrarel.app.ui.ScreenHeader
import com.alrarel.app.ui.theme.chroma
import kotlinx.coroutines.launch

/** Balance and its breakdown, claiming the points likes earned, buying points on the site, and the history. */
@Composable
internal fun WalletScreen(api: AlrarelApi, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    val wallet = remember { mutableStateOf(Wallet()) }
    val history = remember { mutableStateOf<List<CreditHistoryItem>>(emptyList()) }
    val msg = remember { mutableStateOf("") }
    val claiming = remember { mutableStateOf(false) }
    LaunchedEffect(Unit) { reloadWallet(api, wallet, history) }

    Column(Modifier.fillMaxSize()) {
        ScreenHeader("کیف پول", onBack)
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            val w = wallet.value
            GlassCard(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text("موجودی: ${w.credits} امتیاز", color = chroma.text, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                    if (w.isVip) Text("حساب ویژه", color = chroma.accent, fontSize = 13.sp)
                    else Text("حساب ویژه از ${w.vipMinCredits} امتیاز", color = chroma.muted, fontSize = 13.sp)
                    WalletLine("امتیاز از لایک‌ها", w.creditsFromLikes)
                    WalletLine("کسر شده برای دیس‌لایک‌ها", w.creditsLostFromDislikes)
                    WalletLine("لایک‌های در انتظار", w.pendingLikesCredits)
                    WalletLine("دیس‌لایک‌های در انتظار", w.pendingDislikesCredits)
                    WalletLine("هزینه نمایش هر کارت در فید", w.feedCardCost)
                    WalletLine("کارت‌ها / در فید", w.totalCards, w.feedCards)
                    WalletLine("لایک / دیس‌لایک", w.totalLikes, w.totalDislikes)
                    WalletLine("امتیازدهی‌ها", w.totalRatings)
                    WalletLine("هزینه تخمینی فید", w.estimatedFeedCreditsSpent)
                }
            }
            // The server refuses a claim while nothing is pending, so the button waits for a pending like or dislike.
            GradientButton(
                "دریافت امتیاز در انتظار (${w.pendingNet})",
                enabled = !claiming.value && (w.pendingLikesCredits > 0 || w.pendingDislikesCredits > 0),
            ) {
                claiming.value = true
                scope.launch {
                    val res = runCatching { api.claimCredits() }
                    res.getOrNull()?.data?.let { wallet.value = it }
                    msg.value = res.getOrNull()?.data?.message ?: res.exceptionOrNull()?.apiMessage("دریافت امتیاز ناموفق بود").orEmpty()
                    reloadWallet(api, wallet, history)
                    claiming.value = false
                }
            }
            if (msg.value.isNotBlank()) Text(msg.value, color = chroma.accent, fontSize = 13.sp)
            PointStoreSection(api) { credits -> wallet.value = wallet.value.copy(credits = credits) }
            Text("تاریخچه امتیاز", color = chroma.text, fontWeight = FontWeight.Bold)
            if (history.value.isEmpty()) EmptyHint("هنوز تراکنشی ثبت نشده است")
            history.value.forEach { item ->
                GlassCard(Modifier.fillMaxWidth()) {
                    Row(Modifier.fillMaxWidth().padding(12.dp), horizontalArrangement = Arrangement.SpaceBetween) {
                        Column(Modifier.weight(1f)) {
                            Text(item.reason ?: item.type.orEmpty(), color = chroma.text, fontSize = 14.sp)
                            Text(item.at.orEmpty(), color = chroma.muted, fontSize = 11.sp)
                        }
                        Text(if (item.amount > 0) "+${item.amount}" else "${item.amount}", color = chroma.text, fontWeight = FontWeight.Bold)
                    }
                }
            }
        }
    }
}

@Composable
private fun WalletLine(label: String, vararg values: Int) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(label, color = chroma.muted, fontSize = 13.sp)
        Text(values.joinToString(" / "), color = chroma.text, fontSize = 13.sp)
    }
}

/** Reloads balance and history; a failed request keeps what is shown. */
internal suspend fun reloadWallet(api: AlrarelApi, wallet: MutableState<Wallet>, history: MutableState<List<CreditHistoryItem>>) {
    runCatching { api.wallet().data }.getOrNull()?.let { wallet.value = it }
    runCatching { api.creditHistory().data }.getOrNull()?.let { history.value = it.items }
}
