/*
 * Builds the account tab's home screen and saves the profile edit form. AccountDashboard loads the
 * counters from api.dashboard() once into local state. It draws a heading, a row of four counter
 * cards and a list of rows, each wired to a navigation lambda, with DashboardStat and DashboardRow
 * drawing them as GlassCards. saveProfile is a suspend function run by the edit form: it reads the
 * form's MutableState fields, builds the request map and may rewrite the job fields from
 * Jobs.resolve. It then calls api.updateProfile and reports back through saving, msg,
 * savedCardImage or onNeedTerms.
 */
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.alrarel.app.data.AlrarelApi
import com.alrarel.app.data.DashboardData
import com.alrarel.app.data.Jobs
import com.alrarel.app.data.apiMessage
import com.alrarel.app.data.isTermsGateText
import com.alrarel.app.ui.GlassCard
import com.alrarel.app.ui.GradientButton
import com.alrarel.app.ui.GradientTitle
import com.alrarel.app.ui.ScreenHeader
import com.alrarel.app.ui.theme.chroma

/**
 * Home of the account tab: the account's counters and one row per account page. [onClose] is given
 * only when the pages open over another tab.
 */
@Composable
internal fun AccountDashboard(
    api: AlrarelApi,
    onNavigate: (AccountRoute) -> Unit,
    onClose: (() -> Unit)?,
    onLogout: () -> Unit,
    onDesign: () -> Unit,
    onInbox: () -> Unit,
    onTerms: () -> Unit,
) {
    // Starts from DashboardData(), and the effect below replaces the whole object only when the
    // request succeeds.
    var stats by remember { mutableStateOf(DashboardData()) }
    // The scope and context are used only by the site row's action.
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // A failed request keeps the zero counters.
    LaunchedEffect(Unit) { runCatching { api.dashboard().data }.getOrNull()?.let { stats = it } }

    Column(Modifier.fillMaxSize()) {
        // With onClose the screen gets a header that can close it; without it the scrolling column
        // shows GradientTitle instead, so only one heading appears.
        if (onClose != null) ScreenHeader("حساب من", onClose)
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            if (onClose == null) GradientTitle("حساب من", 22)
            // Four equal-width counters via weight(1f); the card count has no action, so its
            // GlassCard gets a null click.
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                DashboardStat("کارت‌ها", stats.totalCards, null, Modifier.weight(1f))
                DashboardStat("دنبال‌کننده", stats.followersCount, NavigateToFollowers(onNavigate), Modifier.weight(1f))
                DashboardStat("دنبال‌شده", stats.followingCount, NavigateToFollowing(onNavigate), Modifier.weight(1f))
                DashboardStat("اعتبار", stats.credits, DashboardWalletAltAction(onNavigate), Modifier.weight(1f))
            }
            DashboardRow("حساب کاربری", NavigateToAccount(onNavigate))
            DashboardRow("ویرایش صفحه شخصی", DashboardEditProfileAction(onNavigate))
            DashboardRow("کارت‌های من", DashboardMyCardsAction(onNavigate))
            // The design, inbox and terms rows call the caller's callbacks directly instead of
            // going through an AccountRoute.
            DashboardRow("طراحی کارت", onDesign)
            DashboardRow("کیف پول", DashboardWalletAction(onNavigate))
            DashboardRow("احراز هویت", NavigateToVerification(onNavigate))
            DashboardRow("اعلان‌ها", onInbox)
            DashboardRow("پشتیبانی", NavigateToSupport(onNavigate))
            // The label embeds referralsCount and is rebuilt when stats is replaced, so it reads
            // (0) until the dashboard request succeeds.
            DashboardRow("دعوت از دوستان (${stats.referralsCount})", NavigateToReferral(onNavigate))
            DashboardRow("انتقادات و پیشنهادات", NavigateToFeedback(onNavigate))
            DashboardRow("کارت‌های دنبال‌شده‌ها", NavigateToFollowingFeed(onNavigate))
            DashboardRow("کارت‌های پسندیده", NavigateToLikedFeed(onNavigate))
            DashboardRow("ظاهر برنامه", DashboardAppearanceAction(onNavigate))
            DashboardRow("قوانین سایت", DashboardSiteTermsAction(onNavigate))
            DashboardRow("شرایط و مقررات", onTerms)
            DashboardRow("درباره برنامه", DashboardAboutAction(onNavigate))
            DashboardRow("سایت", DashboardSiteLinkAction(scope, context, api))
            GradientButton("خروج از حساب", onClick = onLogout)
        }
    }
}

/**
 * Counter card with the number above its label, centered; a null onClick is passed straight to
 * GlassCard.
 */
@Composable
private fun DashboardStat(label: String, value: Int, onClick: (() -> Unit)?, modifier: Modifier) {
    GlassCard(modifier, onClick) {
        Column(Modifier.fillMaxWidth().padding(8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Text("$value", color = chroma.text, fontSize = 18.sp)
            Text(label, color = chroma.muted, fontSize = 11.sp)
        }
    }
}

/**
 * Full-width tappable card holding one padded label.
 */
@Composable
private fun DashboardRow(label: String, onClick: () -> Unit) {
    GlassCard(Modifier.fillMaxWidth(), onClick) {
        Text(label, color = chroma.text, fontSize = 15.sp, modifier = Modifier.padding(14.dp))
    }
}

/**
 * Every form field is a MutableState so the function can both read it and write back the resolved
 * job, the progress flag and the message. Callers must run it from a coroutine.
 */
internal suspend fun saveProfile(
    saving: MutableState<Boolean>,
    msg: MutableState<String?>,
    website: MutableState<String>,
    name: MutableState<String>,
    desc: MutableState<String>,
    phone: MutableState<String>,
    email: MutableState<String>,
    address: MutableState<String>,
    profileImage: MutableState<String>,
    instagram: MutableState<String>,
    telegram: MutableState<String>,
    whatsapp: MutableState<String>,
    eitaa: MutableState<String>,
    bale: MutableState<String>,
    rubika: MutableState<String>,
    jobTitle: MutableState<String>,
    selectedTemplate: MutableState<String>,
    lat: MutableState<String>,
    lon: MutableState<String>,
    slug: MutableState<String>,
    jobOtherMode: MutableState<Boolean>,
    jobCascadeLocked: MutableState<Boolean>,
    jobCategoryId: MutableState<Long?>,
    jobSubcategoryId: MutableState<Long?>,
    jobPath: MutableState<String>,
    api: AlrarelApi,
    onNeedTerms: () -> Unit,
    savedCardImage: MutableState<String?>,
) {
    saving.value = true
    msg.value = null
    var websiteNorm = website.value.trim()
    // Add a scheme when the user typed a bare host
    if (websiteNorm.isNotEmpty() && !websiteNorm.startsWith("http://") && !websiteNorm.startsWith("https://")) {
        websiteNorm = "https://$websiteNorm"
    }
    // Most text fields are trimmed, but the description, address, profile image and template are
    // sent as typed, and default_feed_enabled is always true.
    val body =
        mutableMapOf<String, Any?>(
            "business_name" to name.value.trim(),
            "business_description" to desc.value,
            "phone" to phone.value.trim(),
            "email" to email.value.trim(),
            "website" to websiteNorm,
            "address" to address.value,
            "profile_image" to profileImage.value,
            "social_instagram" to instagram.value.trim(),
            "social_telegram" to telegram.value.trim(),
            "social_whatsapp" to whatsapp.value.trim(),
            "social_eitaa" to eitaa.value.trim(),
            "social_bale" to bale.value.trim(),
            "social_rubika" to rubika.value.trim(),
            "default_feed_enabled" to true,
            "job_title" to jobTitle.value.trim(),
            "default_card_template" to selectedTemplate.value,
        )
    // Coordinates are added only when they parse as Double: "35.7" becomes 35.7, while a blank or
    // non-numeric value leaves the key out.
    lat.value.toDoubleOrNull()?.let { body["latitude"] = it }
    lon.value.toDoubleOrNull()?.let { body["longitude"] = it }
    // The slug key is sent only when the field is not blank.
    if (slug.value.isNotBlank()) body["profile_slug"] = slug.value.trim()

    // A blank title skips resolution. The second argument is true when the user picked the other
    // mode or the cascade is locked.
    val resolved = if (jobTitle.value.trim().isBlank()) null else
        Jobs.resolve(
            jobTitle.value.trim(),
            jobOtherMode.value || jobCascadeLocked.value,
            jobCategoryId.value,
            jobSubcategoryId.value,
        )
    // Resolved values are written back only when the cascade is unlocked and the result needs no
    // review. A blank resolved title or a non-positive id keeps the current value, so categoryId 0
    // leaves the chosen category in place.
    if (resolved != null && !jobCascadeLocked.value) {
        if (!resolved.needsReview) {
            jobTitle.value = resolved.jobTitle.ifBlank { jobTitle.value }
            jobCategoryId.value = if (resolved.categoryId > 0) resolved.categoryId else jobCategoryId.value
            jobSubcategoryId.value = if (resolved.subcategoryId > 0) resolved.subcategoryId else jobSubcategoryId.value
            jobPath.value = resolved.path.joinToString(" ← ")
            // Overwrites job_title so the request matches the title just stored in state.
            body["job_title"] = jobTitle.value.trim()
        }
    }
    // Null category and subcategory ids are sent as 0L.
    body["default_category_id"] = jobCategoryId.value ?: 0L
    body["default_subcategory_id"] = jobSubcategoryId.value ?: 0L
    // runCatching turns a thrown request error into the failure branch below. saving is cleared
    // before either branch runs.
    val res = runCatching { api.updateProfile(body) }
    saving.value = false
    res.fold(
        onSuccess = { env ->
            val d = env.data
            val text = d?.message
            if (!env.success && isTermsGateText(text)) {
                // An unsuccessful envelope whose message is a terms-gate text hands off to
                // onNeedTerms, and msg stays null from the reset at the start.
                onNeedTerms()
            } else {
                // The server's message wins; otherwise a fixed success or error text is chosen by
                // env.success. A blank or missing card image leaves savedCardImage unchanged.
                msg.value = text ?: if (env.success) "پروفایل به‌روزرسانی شد" else "خطا در ذخیره"
                d?.profile?.defaultCardImage?.takeIf { it.isNotBlank() }?.let { savedCardImage.value = it }
            }
        },
        onFailure = { e ->
            val m = e.apiMessage("خطا در ذخیره (مقادیر را بررسی کنید)")
            if (isTermsGateText(m)) {
                // Thrown errors get the same terms-gate check on the message apiMessage extracts,
                // with the fixed fallback text used when none is found.
                onNeedTerms()
            } else {
                msg.value = m
            }
        },
    )
}
