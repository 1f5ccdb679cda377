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
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.alrarel.app.data.AlrarelApi
import com.alrarel.app.data.ReferralData
import com.alrarel.app.data.ReferralItem
import com.alrarel.app.ui.Avatar
import com.alrarel.app.ui.EmptyHint
import com.alrarel.app.ui.GlassCard
import com.alrarel.app.ui.ScreenHeader
import com.alrarel.app.ui.SiteLinkCard
import com.alrarel.app.ui.theme.chroma

/** The user's referral code and link (copy, share, QR), the totals, and the invited users and wider network. */
@Composable
internal fun ReferralScreen(api: AlrarelApi, onBack: () -> Unit) {
    val context = LocalContext.current
    val data = remember { mutableStateOf<ReferralData?>(null) }
    LaunchedEffect(Unit) { data.value = runCatching { api.referral().data }.getOrNull() }

    Column(Modifier.fillMaxSize()) {
        ScreenHeader("دعوت از دوستان", onBack)
        val d = data.value ?: return@Column
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            GlassCard(Modifier.fillMaxWidth()) {
                Column(Modifier.fillMaxWidth().padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("کد معرف شما", color = chroma.muted, fontSize = 13.sp)
                    Text(d.code.orEmpty(), color = chroma.text, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.padding(top = 8.dp)) {
                        SmallBtn("کپی کد", chroma.accent, onClick = CopyReferralCodeAction(context, d))
                        SmallBtn("دعوت", chroma.accent, onClick = ShareReferralAction(context, d))
                    }
                }
            }
            GlassCard(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    ReferralLine("دعوت‌شدگان", d.totalReferrals)
                    ReferralLine("ثبت‌نام کامل", d.completedReferrals)
                    ReferralLine("امتیاز دریافتی", d.totalPointsEarned)
                    d.own?.let { ReferralLine("امتیاز معرفی", it.referralPoints) }
                    d.network?.let {
                        ReferralLine("اعضای شبکه", it.network)
                        ReferralLine("عمق شبکه", it.depth)
                        ReferralLine("امتیاز کسب‌شده شبکه", it.earnedPoints)
                    }
                }
            }
            if (!d.referralUrl.isNullOrBlank()) SiteLinkCard(d.referralUrl, "لینک دعوت", shareLabel = "اشتراک‌گذاری لینک دعوت")
            Text("دعوت‌شدگان شما", color = chroma.text, fontWeight = FontWeight.Bold)
            if (d.referrals.isEmpty()) EmptyHint("هنوز کسی با کد شما ثبت‌نام نکرده است")
            d.referrals.forEach { ReferralRow(it) }
            if (d.networkMembers.isNotEmpty()) {
                Text("شبکه شما", color = chroma.text, fontWeight = FontWeight.Bold)
                d.networkMembers.forEach { ReferralRow(it) }
            }
        }
    }
}

@Composable
private fun ReferralLine(label: String, value: Int) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(label, color = chroma.muted, fontSize = 13.sp)
        Text("$value", color = chroma.text, fontSize = 13.sp)
    }
}

@Composable
private fun ReferralRow(item: ReferralItem) {
    GlassCard(Modifier.fillMaxWidth()) {
        Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Avatar(item.image, item.name, 40)
            Column(Modifier.weight(1f)) {
                Text(item.name.orEmpty(), color = chroma.text, fontWeight = FontWeight.Bold)
                Text("سطح ${item.depth} · ${item.createdAt.orEmpty()}", color = chroma.muted, fontSize = 11.sp)
            }
            Text("+${item.pointsAwarded}", color = chroma.accent, fontSize = 13.sp)
        }
    }
}
