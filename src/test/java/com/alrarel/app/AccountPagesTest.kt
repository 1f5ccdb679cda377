/*
 * Drives the account dashboard's pages end to end through MainActivity on Robolectric. Each test
 * signs a seeded phone in and opens the account tab through openPage, taps one dashboard row,
 * works the page, then checks the result on the screen and on the backend. Results are read back
 * through callBackend with the matching seed token, through StubServer.store, through the app's
 * session, or through Robolectric shadows that record the intents the app started. An empty
 * compose rule is used, so each test launches the activity itself and keeps the ActivityScenario,
 * which back() and the activity-result replies need. Steps depend on order, because each assertion
 * reads state that the step before it changed.
 */
package com.alrarel.app

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.alrarel.app.ui.ClickFeedback
import com.alrarel.stub.StubServer
import java.io.ByteArrayInputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Account pages, part 2: wallet, verification, support, referral, feedback, appearance, about, site terms, follow lists, card lists. */
@RunWith(RobolectricTestRunner::class)
class AccountPagesTest : StandInBackendTest() {
    /**
     * An empty rule attaches to whatever activity launch() starts, so the scenario that openPage
     * returns is the one the compose tree lives in.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * A getter rather than a stored value, so each access returns the application instance
     * Robolectric created for the current test.
     */
    private val app get() = ApplicationProvider.getApplicationContext<AlrarelApp>()
    /** Signs [phone] in, opens the account tab and taps the dashboard entry [label]. */
    private fun openPage(phone: String, label: String): ActivityScenario<MainActivity> {
        val scenario = launch()
        compose.signIn(phone)
        // Waiting first for the jobs tab and then for the logout row makes sure sign-in has
        // finished and the dashboard is composed before a row is looked up; an earlier lookup
        // would find no node.
        compose.waitForText("مشاغل")
        compose.onNodeWithText("من").performClick()
        compose.waitForText("خروج از حساب")
        // Matching a substring together with a click action picks the row itself, not a plain
        // label or badge that carries the same words; the scroll brings rows below the fold into
        // view before the click.
        compose.onNode(hasText(label, substring = true) and hasClickAction()).performScrollTo().performClick()
        return scenario
    }

    /**
     * Requiring a click action tells a button apart from a heading or message that has the same
     * text.
     */
    private fun button(text: String): SemanticsNodeInteraction = compose.onNode(hasText(text) and hasClickAction())

    private fun ActivityScenario<MainActivity>.back() {
        // Uses the activity's back dispatcher, the same path a system Back press takes, and waits
        // for idle so the next lookup sees the popped screen.
        onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.waitForIdle()
    }

    /** The next activity the app started with [action], skipping others (the permission request). */
    private fun started(action: String): Intent {
        val shadow = shadowOf(app)
        var found: Intent? = null
        compose.waitUntil(10_000) {
            // Robolectric keeps every activity the application started in a queue, and each call
            // removes one; earlier intents with other actions are thrown away. When the queue runs
            // dry the inner loop breaks and waitUntil polls again, so an intent started later is
            // still caught within ten seconds.
            while (found == null) found = (shadow.nextStartedActivity ?: break).takeIf { it.action == action }
            found != null
        }
        return found!!
    }

    @Test
    fun walletClaimsPendingPointsAndBuysOnTheSite() {
        // The second seed user likes card 102 before anyone signs in, and the page is then
        // expected to offer exactly one pending point, which moves the balance from 120 to 121.
        callBackend("seed-token-2", "/api/cards/102/like?type=like", "{}")
        openPage("09120000001", "کیف پول")
        compose.waitForText("موجودی: 120 امتیاز")
        button("دریافت امتیاز در انتظار (1)").performScrollTo().performClick()
        compose.waitForText("موجودی: 121 امتیاز")
        // The claim also shows in the transaction list under its type name.
        compose.waitForText("likes_claim")
        button("خرید امتیاز").performScrollTo().performClick()
        // Buying leaves the app: the browser intent opens the site's sso path with a redirect that
        // ends at the credit page.
        val site = started(Intent.ACTION_VIEW).data!!
        assertEquals("/sso", site.path)
        assertTrue(site.getQueryParameter("redirect")!!.endsWith("/creditpoint/"))
    }

    @Test
    fun verificationIsRefusedWithoutADocumentAndSentWithAnUploadedOne() {
        val scenario = openPage("09120000002", "احراز هویت")
        compose.waitForText("نام و نام خانوادگی *")
        compose.onNodeWithText("نام و نام خانوادگی *").performTextInput("رضا کریمی")
        compose.onNodeWithText("کد ملی *").performTextInput("0012345678")
        // Without a document the stand-in refuses it, and the form says what is missing.
        button("ارسال درخواست").performScrollTo().performClick()
        compose.waitForText("خطا در ثبت (نام و حداقل یک سند لازم است)")
        // The refusal is checked on both sides: after the failed submit the backend must hold no
        // request for this user.
        assertTrue(callBackend("seed-token-2", "/api/verification").isNull("request"))
        button("افزودن سند").performScrollTo().performClick()
        val doc = Uri.parse("content://docs.test/doc.png")
        // Registering bytes for the content URI lets the app's upload read the picked document
        // without a real content provider.
        shadowOf(app.contentResolver).registerInputStream(doc, ByteArrayInputStream(byteArrayOf(1, 2, 3)))
        scenario.onActivity {
            // The permission request started first; the picker is the GET_CONTENT one.
            var request = shadowOf(it).nextStartedActivityForResult.intent
            // Each call removes one recorded request, so the loop discards the earlier permission
            // request until it reaches the GET_CONTENT picker.
            while (request.action != Intent.ACTION_GET_CONTENT) request = shadowOf(it).nextStartedActivityForResult.intent
            // Sending RESULT_OK with the document URI back is what choosing a file in the picker
            // would deliver.
            shadowOf(it).receiveResult(request, Activity.RESULT_OK, Intent().setData(doc))
        }
        compose.waitForText("سند 1 بارگذاری شد ✓")
        button("ارسال درخواست").performScrollTo().performClick()
        compose.waitForText("در انتظار بررسی")
        val request = callBackend("seed-token-2", "/api/verification").getJSONObject("request")
        assertEquals("0012345678", request.getString("national_id"))
        // The request shows the national id that was typed and the single uploaded document.
        assertEquals(1, request.getJSONArray("documents").length())
        // While the request is pending review the submit button is gone, so a second request can't
        // be sent from this page.
        assertTrue(compose.onAllNodesWithText("ارسال درخواست").fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun supportOpensANewTicketRepliesClosesAndBackReturnsToTheList() {
        val scenario = openPage("09120000001", "پشتیبانی")
        button("تیکت جدید").performClick()
        compose.onNodeWithText("موضوع *").performTextInput("مشکل پرداخت")
        compose.onNodeWithText("پیام *").performTextInput("امتیاز خریدم ولی نیامد")
        button("ارسال تیکت").performScrollTo().performClick()
        compose.waitForText("تیکت ثبت شد")
        // The new ticket becomes a clickable row only after the list reloads, so the test polls
        // for it instead of clicking at once.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("مشکل پرداخت") and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
        button("مشکل پرداخت").performScrollTo().performClick()
        compose.waitForText("امتیاز خریدم ولی نیامد")
        compose.onNodeWithText("پاسخ").performTextInput("لطفا بررسی کنید")
        button("ارسال پاسخ").performScrollTo().performClick()
        compose.waitForText("پاسخ ثبت شد")
        compose.waitForText("لطفا بررسی کنید")
        button("بستن تیکت").performScrollTo().performClick()
        compose.waitForText("تیکت بسته شد")
        // The status line follows once the ticket is fetched again.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("بسته", substring = true) and hasText("T-", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        // A closed ticket no longer offers the reply button.
        assertTrue(compose.onAllNodesWithText("ارسال پاسخ").fetchSemanticsNodes().isEmpty())
        // Back on a ticket shows the list, and Back on the list the dashboard.
        scenario.back()
        compose.waitForText("تیکت جدید")
        scenario.back()
        compose.waitForText("خروج از حساب")
    }

    @Test
    fun referralShowsTheCodeCopiesAndSharesItAndListsTheInvited() {
        openPage("09120000001", "دعوت از دوستان")
        compose.waitForText("SARA1")
        compose.waitForText("رضا کریمی")
        button("کپی کد").performClick()
        // Copying puts the code into the first item of the primary clip.
        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("SARA1", clipboard.primaryClip!!.getItemAt(0).text.toString())
        button("دعوت").performClick()
        // Sharing wraps a send intent in a chooser; the text of the inner intent carries the site
        // link with the code as its ref parameter.
        val shared = started(Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT)!!.contains("/?ref=SARA1"))
    }

    @Test
    fun feedbackSendsTypeSubjectMessageAndStars() {
        openPage("09120000001", "انتقادات و پیشنهادات")
        // Picks the problem-report type, which the stored entry records as "bug".
        button("گزارش مشکل").performClick()
        compose.onNodeWithText("موضوع").performTextInput("نقشه")
        compose.onNodeWithText("پیام *").performTextInput("نقشه کند باز می‌شود")
        // The stars are found by content description; the fourth one gives a rating of 4.
        compose.onNodeWithContentDescription("4 ستاره").performScrollTo().performClick()
        button("ارسال بازخورد").performScrollTo().performClick()
        compose.waitForText("بازخورد شما ثبت شد؛ سپاسگزاریم")
        // The newest stored feedback entry is the one just sent; its rating is compared as a Long
        // because that is the type the store holds.
        val sent = StubServer.store.feedback.last()
        assertEquals("bug", sent["type"])
        assertEquals(4L, sent["rating"])
        // The text and stars reset for the next one.
        assertTrue(compose.onAllNodesWithText("نقشه کند باز می‌شود").fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun appearanceAppliesAThemeThatOutlivesLogoutAndSwitchesTheClickSound() {
        val scenario = openPage("09120000001", "ظاهر برنامه")
        compose.waitForText("دارک")
        button("دارک").performClick()
        // Tapping the theme writes it to the session at once, with no save step.
        assertEquals("dark", app.session.themeId)
        // The themes are radio buttons; the only switch is the click sound.
        compose.onNode(isToggleable()).performScrollTo().performClick()
        // The only toggleable node is the click-sound switch, and after one tap the app reports
        // the sound as off.
        assertFalse(ClickFeedback.soundEnabled(app))
        scenario.back()
        compose.onNodeWithText("خروج از حساب").performScrollTo().performClick()
        compose.waitForText("شماره موبایل")
        // Logging out must leave themeId as it was, and this is checked once the login field
        // shows.
        assertEquals("dark", app.session.themeId)
    }

    @Test
    fun aboutShowsTheVersion() {
        openPage("09120000001", "درباره برنامه")
        // The expected line is built from BuildConfig, so it tracks the version of the build under
        // test.
        compose.waitForText("نسخه ${BuildConfig.VERSION_NAME}")
    }

    @Test
    fun siteTermsAcceptedReturnToTheDashboard() {
        openPage("09120000001", "قوانین سایت")
        // The acceptance checkbox appears only once the terms have loaded, so its presence is
        // polled before it is clicked.
        compose.waitUntil(10_000) { compose.onAllNodes(isToggleable()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(isToggleable()).performClick()
        compose.onNodeWithText("موافقم", substring = true).performClick()
        compose.waitForText("خروج از حساب")
        // Accepting clears needsTerms in the session, and the page returns to the dashboard.
        assertFalse(app.session.needsTerms)
    }

    @Test
    fun followersListOpensAProfileThatBackClosesFirst() {
        val scenario = openPage("09120000001", "دنبال‌کننده")
        compose.waitForText("مینا رستمی")
        compose.waitForText("@reza")
        // Sara follows Mina back; Reza she does not.
        assertEquals(1, compose.onAllNodesWithText("دنبال می‌کنید").fetchSemanticsNodes().size)
        // Tapping a follower's handle opens that profile over the list.
        compose.onNodeWithText("@reza").performClick()
        scenario.back()
        // The first Back closes only the profile, so the handle is still on screen; the second
        // Back leaves the list.
        compose.onNodeWithText("@reza").assertExists()
        scenario.back()
        compose.waitForText("خروج از حساب")
    }

    @Test
    fun followingFeedListsTheFollowedUsersCardsAndOpensOne() {
        val scenario = openPage("09120000001", "کارت‌های دنبال‌شده‌ها")
        // Sara follows only Mina, so only Mina's cards are listed.
        val minaCard = hasText("مینا", substring = true) and hasClickAction()
        compose.waitUntil(10_000) { compose.onAllNodes(minaCard).fetchSemanticsNodes().isNotEmpty() }
        // Nothing carrying the unfollowed seed user's family name may be listed.
        assertTrue(compose.onAllNodes(hasText("کریمی", substring = true)).fetchSemanticsNodes().isEmpty())
        // The first matching clickable node is taken, since the followed user has more than one
        // card.
        compose.onAllNodes(minaCard)[0].performClick()
        // The card modal closes first, then the list.
        scenario.back()
        compose.onAllNodes(minaCard)[0].assertExists()
        scenario.back()
        compose.waitForText("خروج از حساب")
    }
}
