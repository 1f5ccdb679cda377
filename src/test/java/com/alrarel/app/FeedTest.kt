package com.alrarel.app

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.alrarel.app.data.AlrarelApi
import com.alrarel.app.data.ApiEnvelope
import com.alrarel.app.data.Card
import com.alrarel.app.data.FeedData
import com.alrarel.app.ui.InAppShare
import com.alrarel.app.ui.screens.loadFeed
import java.lang.reflect.Proxy
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Jobs of the feed, the card modal, the business profile, comments, donating points and the image viewer. */
@RunWith(RobolectricTestRunner::class)
class FeedTest : StandInBackendTest() {
    /**
     * createEmptyComposeRule attaches to whatever activity the test launches itself, which lets
     * start pass its own deep-link intent instead of having the rule create the activity.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    @After
    fun close() {
        // The avatar viewer test publishes a share here; the holder is reached through InAppShare
        // rather than an activity, so without this reset the value would carry into the next
        // test's shell.
        InAppShare.pending.value = null
    }

    /** Signs in as [phone], opening [link] if given, and waits for the shell. */
    private fun start(phone: String, link: String? = null) =
        launch(link?.let { Intent(Intent.ACTION_VIEW, Uri.parse(it)).setClass(ApplicationProvider.getApplicationContext(), MainActivity::class.java) })
            .also {
                compose.signIn(phone)
                // «مشاغل» is a dock label, so once it appears the login screen has given way to
                // the shell.
                compose.waitForText("مشاغل")
            }

    /**
     * Uses a substring match because labels such as the like button and the follower line add a
     * changing count after their text, e.g. «پسندیدن (1)».
     */
    private fun waitPart(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /** Waits for the feed's load (its progress row) to end. */
    private fun settled() = compose.waitUntil(10_000) {
        // Any node that has ProgressBarRangeInfo counts, not only the feed's row, so this keeps
        // waiting until every progress indicator is gone or 10 seconds pass.
        compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo)).fetchSemanticsNodes().isEmpty()
    }

    /**
     * Exact-text match. It is true when no node shows the text, which is how the tests tell that a
     * dialog or form has closed.
     */
    private fun gone(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty()

    /**
     * Reads the card through seed-token-2, the same user the tests sign in as with the phone
     * ending in 2, so per-user fields such as my_comment belong to that user.
     */
    private fun cardJson(id: Long) = callBackend("seed-token-2", "/api/cards/$id")

    @Test
    fun theFeedListsCardsAndOpensOneInTheModal() {
        start("09120000002")
        // The chip is chosen before settled, so the wait also covers the load that the chip
        // starts.
        compose.onNodeWithText("جدیدترین‌ها").performClick()
        settled()
        compose.waitForText("برنامه نویسی وب مینا")
        // The card's name can match more than one node, so the first is tapped. «لینک و QR کارت»
        // is then the sign that the modal opened.
        compose.onAllNodesWithText("برنامه نویسی وب مینا").onFirst().performClick()
        compose.waitForText("لینک و QR کارت")
    }

    @Test
    fun aModeChipFiltersTheFeed() {
        start("09120000002")
        // Waiting for the initial load first means that the next settled waits on the chip's own
        // load.
        settled()
        compose.onNodeWithText("محبوب‌ترین‌ها").performClick()
        settled()
        compose.waitForText("استودیو طراحی مینا") // the most liked card comes first
    }

    @Test
    fun aCardIsLikedFromTheList() {
        start("09120000002")
        settled()
        val like = compose.onAllNodes(hasContentDescription("پسندیدن")).onFirst()
        // SemanticsProperties.Text is a list of strings, so joinToString gives a snapshot of the
        // label that can be compared later.
        val before = like.fetchSemanticsNode().config[SemanticsProperties.Text].joinToString()
        like.performScrollTo().performClick()
        // The test waits for any change instead of a fixed count, because which card comes first,
        // and its starting likes, depend on the feed's order.
        compose.waitUntil(10_000) { like.fetchSemanticsNode().config[SemanticsProperties.Text].joinToString() != before }
    }

    @Test
    fun aCardLinkOpensTheModalWhereTheCardIsLiked() {
        // The card link opens card 102's modal straight after sign-in. Its seeded like count is
        // zero, so the label reads «پسندیدن (0)».
        start("09120000002", "alrarel://card/102")
        waitPart("پسندیدن (0)")
        compose.onNodeWithText("پسندیدن (0)", substring = true).performScrollTo().performClick()
        waitPart("پسندیدن (1)")
        // The server's likes_count has to match the label, which shows the like was stored and not
        // only drawn.
        assertEquals(1, cardJson(102).getInt("likes_count"))
    }

    @Test
    fun pointsAreDonatedFromMyCredits() {
        start("09120000002", "alrarel://card/107")
        // The balance is read before donating, so the final check works from whatever balance the
        // seed left; a balance of 20, for example, must end at 15.
        val credits = callBackend("seed-token-2", "/api/credits").getInt("credits")
        compose.waitForText("اهدای امتیاز")
        compose.onNodeWithText("اهدای امتیاز").performScrollTo().performClick()
        compose.waitForText("ثبت امتیاز")
        compose.onNodeWithText("مقدار امتیاز").performTextInput("5")
        compose.onNodeWithText("ثبت امتیاز").performClick()
        compose.waitUntil(10_000) { gone("ثبت امتیاز") }
        compose.waitForText("امتیاز: 1 (1)")
        assertEquals(credits - 5, callBackend("seed-token-2", "/api/credits").getInt("credits"))
    }

    @Test
    fun aDonationAboveMyCreditsKeepsTheDialogWithTheServersAnswer() {
        start("09120000002", "alrarel://card/108")
        compose.waitForText("اهدای امتیاز")
        compose.onNodeWithText("اهدای امتیاز").performScrollTo().performClick()
        waitPart("اعتبار شما:")
        // Submitting with the field empty is refused with «مقدار امتیاز را وارد کنید», and the
        // dialog stays open.
        compose.onNodeWithText("ثبت امتیاز").performClick()
        compose.waitForText("مقدار امتیاز را وارد کنید")
        compose.onNodeWithText("مقدار امتیاز").performTextInput("500")
        compose.onNodeWithText("ثبت امتیاز").performClick()
        waitPart("امتیاز کافی ندارید")
        // 500 is more than the user's credits. The refusal from the server is shown inside the
        // dialog, which stays open, and ratings_total stays 0, so nothing was recorded.
        compose.onNodeWithText("ثبت امتیاز").assertExists()
        assertEquals(0, cardJson(108).getInt("ratings_total"))
        compose.onNodeWithText("انصراف").performClick()
        compose.waitUntil(10_000) { gone("ثبت امتیاز") }
    }

    @Test
    fun aCommentWithStarsAndAReplyArePosted() {
        start("09120000002", "alrarel://card/105")
        compose.waitForText("نظر خود را بنویسید...")
        // The field may lie below the visible part of the modal, so it is scrolled into view
        // before typing.
        compose.onNodeWithText("نظر خود را بنویسید...").performScrollTo().performTextInput("کیک عالی بود")
        // The stars are addressed by content description. my_comment.rating later confirms that
        // this fourth star set the rating to 4.
        compose.onNodeWithContentDescription("4 ستاره").performClick()
        compose.onNodeWithText("ثبت نظر").performScrollTo().performClick()
        compose.waitForText("پاسخ دادن")
        val mine = cardJson(105).getJSONObject("my_comment")
        assertEquals(4, mine.getInt("rating"))
        compose.onNodeWithText("پاسخ دادن").performScrollTo().performClick()
        compose.onNodeWithText("پاسخ خود را بنویسید...").performTextInput("ممنون")
        compose.onNodeWithText("ارسال پاسخ").performScrollTo().performClick()
        // The button reads «در حال ارسال...» while the reply is out; the form closes once it is stored.
        compose.waitUntil(10_000) { gone("ارسال پاسخ") && gone("در حال ارسال...") }
        // The reply is read from the first comment in the server's list, so the check relies on
        // the new comment coming first.
        val top = cardJson(105).getJSONArray("comments").getJSONObject(0)
        assertEquals("ممنون", top.getJSONArray("replies").getJSONObject(0).getString("text"))
    }

    @Test
    fun aProfileLinkOpensTheProfileToFollowAndOpenItsCard() {
        // The link opens profile 1, which this user already follows. That is why the unfollow
        // button shows and the count starts at 2.
        start("09120000002", "alrarel://profile/1")
        compose.waitForText("لغو دنبال کردن")
        compose.onNodeWithText("دنبال‌کننده: 2", substring = true).assertExists()
        compose.onNodeWithText("لغو دنبال کردن").performClick()
        waitPart("دنبال‌کننده: 1")
        // is_following is answered for seed-token-2, so this confirms that the unfollow was stored
        // on the server.
        assertFalse(callBackend("seed-token-2", "/api/profiles/1").getBoolean("is_following"))
        compose.onNodeWithText("قنادی سارا").performScrollTo().performClick()
        compose.waitForText("لینک و QR کارت")
        // Neither follow button is left in the tree once the card modal has opened from the
        // profile.
        assertTrue(gone("لغو دنبال کردن") && gone("دنبال کردن"))
    }

    @Test
    fun theOwnersAvatarOpensTheViewerWhichSendsTheImageToChat() {
        // start returns the ActivityScenario from launch. It is kept here so the test can inspect
        // the activity's incomingShare.
        val scenario = start("09120000002", "alrarel://profile/1")
        waitPart("دنبال‌کننده:")
        // The avatar is found by a content description equal to the business name, and the first
        // match is tapped.
        compose.onAllNodes(hasContentDescription("کافه سارا")).onFirst().performClick()
        compose.waitForText("ذخیره در گالری")
        compose.onNodeWithText("ارسال در چت کارتفا").performClick()
        // The shell takes the published share into its chat picker.
        compose.waitForText("ارسال به گفتگو")
        // incomingShare holds what the shell took from the published share; a single file means
        // only the viewed image was handed over.
        scenario.onActivity { assertEquals(1, it.incomingShare!!.files.size) }
        compose.waitUntil(10_000) { gone("ذخیره در گالری") }
    }

    @Test
    fun aNextPageAddsOnlyCardsNotShownAndOneThatAModeChangeOvertookLandsNowhere() {
        // loadFeed gets plain state holders, so no activity or compose rule takes part. The
        // application context is still needed as its first argument.
        val app = ApplicationProvider.getApplicationContext<AlrarelApp>()
        val selected = mutableStateOf("recent")
        val cards = mutableStateOf(listOf(Card(1, 1), Card(2, 1)))
        val loading = mutableStateOf(false)
        val page = mutableIntStateOf(2)
        // answer is a var so the second call can switch to a response that changes the state while
        // the request is running.
        var answer: () -> List<Card> = { listOf(Card(2, 1), Card(3, 1)) }
        // The proxy answers every AlrarelApi method the same way, with a successful envelope
        // around answer(). Whichever endpoint loadFeed picks for the mode therefore gets these
        // cards.
        val api = Proxy.newProxyInstance(AlrarelApi::class.java.classLoader, arrayOf(AlrarelApi::class.java)) { _, _, _ ->
            ApiEnvelope(true, FeedData(cards = answer()))
        } as AlrarelApi
        // Each call starts from the shared holders: page 2 with cards 1 and 2 already listed. The
        // remaining holders are defaults that this test does not inspect.
        fun nextPage() = runBlocking {
            loadFeed(
                app, api, loading, mutableStateOf(false), selected, mutableStateOf(null), mutableStateOf(null), mutableStateOf("none"),
                cards, mutableStateOf(null), mutableStateOf(emptyList()), page, mutableStateOf(null), mutableStateOf(null),
                mutableStateOf(true), mutableFloatStateOf(0f), LazyListState(),
            )
        }
        // New cards pushed card 2 onto the next page as well: it is listed once, as the list's keys must be.
        nextPage()
        // Card 2 came back in the answer but is kept once, so only card 3 was appended.
        assertEquals(listOf(1L, 2L, 3L), cards.value.map { it.id })
        // The mode changes while the following page is out, and the new mode's reset starts: that page is dropped.
        answer = { selected.value = "liked"; loading.value = true; listOf(Card(4, 1)) }
        nextPage()
        assertEquals(listOf(1L, 2L, 3L), cards.value.map { it.id })
        // The page counter started at 2 and reads 3 after both calls, with card 4 nowhere in the
        // list.
        assertEquals(3, page.intValue)
        // loading is still true, so the overtaken call left the new mode's flag alone rather than
        // clearing it.
        assertTrue(loading.value)
    }
}
