package com.alrarel.app

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.alrarel.app.data.Category
import com.alrarel.app.ui.findCategoryPath
import com.alrarel.stub.StubServer
import com.google.gson.Gson
import java.net.HttpURLConnection
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The jobs index (dock «مشاغل») and the search tab (dock «جستجو») against the stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1600dp")
class JobsSearchTest : StandInBackendTest() {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<AlrarelApp>()

    private fun signedIn(phone: String): ActivityScenario<MainActivity> {
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.signIn(phone)
        compose.waitForText("مشاغل")
        return scenario
    }

    /**
     * The dock's button is taken to be the last node with that label, since the same text can also
     * appear in content above it.
     */
    private fun openTab(label: String) = compose.onAllNodesWithText(label).onLast().performClick()

    /** Presses Back until the app leaves; each open overlay, level and tab costs one press. */
    private fun ActivityScenario<MainActivity>.backsToLeave(): Int {
        // After each press, isTaskMovedToBack is read inside onActivity. The loop stops at 8
        // presses, so a screen that swallows Back cannot loop forever; a count of 8 means the app
        // was not left.
        var presses = 0
        var left = false
        while (!left && presses < 8) {
            onActivity { it.onBackPressedDispatcher.onBackPressed(); left = shadowOf(it).isTaskMovedToBack }
            compose.waitForIdle()
            presses++
        }
        return presses
    }

    /**
     * When overlays stack over a tab, the last node with a scroll-to-index action is the one on
     * top.
     */
    private fun list() = compose.onAllNodes(hasScrollToIndexAction()).onLast()

    private fun scrollTo(text: String): SemanticsNodeInteraction {
        // performScrollToNode fails while the row is not yet in the list, so waitUntil retries the
        // wrapped scroll for up to 10 seconds.
        compose.waitUntil(10_000) { scrolledTo { list().performScrollToNode(hasText(text)) } }
        return compose.onNodeWithText(text)
    }

    private fun likedCount(token: String) = callBackend(token, "/api/feed/liked").getJSONArray("cards").length()

    private fun put(token: String, path: String, body: String) {
        val conn = URL(System.getProperty("alrarel.backend") + path).openConnection() as HttpURLConnection
        conn.requestMethod = "PUT"
        conn.doOutput = true
        conn.setRequestProperty("Authorization", "Bearer $token")
        conn.setRequestProperty("Content-Type", "application/json")
        conn.outputStream.use { it.write(body.toByteArray()) }
        check(conn.responseCode == 200) { conn.errorStream?.bufferedReader()?.readText().orEmpty() }
    }

    /** A new user whose profile card is shown in the feed under «طراحی و فناوری». */
    private fun newDesignCard(n: Int) {
        // The phone is 0935000 followed by n padded to four digits, e.g. n=7 gives 09350000007, so
        // each call creates a different user.
        val phone = "0935000%04d".format(n)
        callBackend("", "/api/auth/otp/send", """{"phone":"$phone"}""")
        // The OTP code is read back from StubServer, and verifying it returns the new user's
        // token.
        val token = callBackend("", "/api/auth/otp/verify", """{"phone":"$phone","otp_code":"${StubServer.lastOtp(phone)}"}""").getString("token")
        callBackend(token, "/api/terms/accept", "{}")
        // Category 3 with subcategory 31 is where the test later finds the card, under «طراحی و
        // فناوری».
        put(token, "/api/profiles/me", """{"business_name":"طراح شماره $n","default_category_id":3,"default_subcategory_id":31,"default_feed_enabled":true}""")
    }

    @Test
    fun jobsIndexDrillsDownStepsBackLikesAndOpensACard() {
        val scenario = signedIn("09120000002")
        // The liked count is taken first, so the check works whatever likes the seed already
        // holds.
        val liked = likedCount("seed-token-2")
        openTab("مشاغل")
        compose.waitForText("خوراک و نوشیدنی")
        compose.onNodeWithText("خوراک و نوشیدنی").performClick()
        compose.waitForText("رستوران")
        compose.onNodeWithText("رستوران").performClick()
        scrollTo("فست فود تجریش")
        compose.onAllNodes(hasContentDescription("پسندیدن")).onFirst().performClick()
        // Waits for a like button whose text includes 1, meaning the like was drawn.
        compose.waitUntil(10_000) { compose.onAllNodes(hasContentDescription("پسندیدن") and hasText("1")).fetchSemanticsNodes().isNotEmpty() }
        assertEquals(liked + 1, likedCount("seed-token-2"))
        // Back goes up one level only: the category's tiles and cards again.
        compose.onNodeWithContentDescription("بازگشت به گروه بالایی").performClick()
        compose.waitForText("کافه")
        scrollTo("رستوران سنتی مینا").performClick()
        // The card is open over the tab: one level, the card, the tab, then the app.
        assertEquals(4, scenario.backsToLeave())
        scenario.close()
    }

    @Test
    fun jobsPageTenCardsAndLoadMoreAppendsTheRest() {
        // These eleven cards plus the two seeded in that group make 13, more than the first page
        // of ten.
        repeat(11) { newDesignCard(it + 1) }
        val scenario = signedIn("09120000001")
        openTab("مشاغل")
        compose.waitForText("طراحی و فناوری")
        compose.onNodeWithText("طراحی و فناوری").performClick()
        scrollTo("بیشتر").performClick()
        // 13 cards: the second page holds the last three, and a short page ends the list.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("بیشتر").fetchSemanticsNodes().isEmpty() }
        (1..11).forEach { scrollTo("طراح شماره $it") }
        scrollTo("استودیو طراحی مینا")
        scrollTo("برنامه نویسی وب مینا")
        scenario.close()
    }

    @Test
    fun aCategoryHintOpensTheCategoryWithItsSubgroups() {
        val scenario = signedIn("09120000001")
        openTab("مشاغل")
        compose.waitForText("خوراک و نوشیدنی")
        // The search field is the only node with a set-text action on this tab.
        compose.onNode(hasSetTextAction()).performTextInput("خودرو")
        // A hint is clickable text containing the query that is not the field itself, since the
        // field also holds «خودرو».
        val hint = hasText("خودرو") and hasClickAction() and !hasSetTextAction()
        compose.waitUntil(10_000) { compose.onAllNodes(hint).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hint).performClick()
        compose.waitForText("تعمیرگاه کریمی")
        // Back clears the search and leaves the user at the hint's node: the category, not a leaf.
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.waitForText("لوازم یدکی")
        // The subgroup tiles show again, so Back stopped at the category rather than at one of its
        // leaves.
        compose.onNodeWithText("تعمیرگاه").assertExists()
        scenario.close()
    }

    @Test
    fun searchRunsOnTheKeyboardActionByPhoneOrTextAndOpensAProfile() {
        val scenario = signedIn("09120000002")
        openTab("جستجو")
        val field = compose.onNode(hasSetTextAction())
        field.performTextInput("02122220009")
        // The query is submitted through the IME action, not by typing alone.
        field.performImeAction()
        compose.waitForText("قنادی سارا")
        // Only the card with that number: no profile rows, one like button, which likes it.
        assertEquals(1, compose.onAllNodes(hasContentDescription("پسندیدن")).fetchSemanticsNodes().size)
        compose.onNode(hasContentDescription("پسندیدن")).performClick()
        compose.waitUntil(10_000) { compose.onAllNodes(hasContentDescription("پسندیدن") and hasText("1")).fetchSemanticsNodes().isNotEmpty() }

        field.performTextClearance()
        field.performTextInput("sara")
        field.performImeAction()
        compose.waitForText("صفحه‌های شخصی")
        compose.onNodeWithText("کافه سارا").performClick()
        compose.waitForIdle()
        // The profile is open over the tab: the profile, the tab, then the app.
        assertEquals(3, scenario.backsToLeave())
        scenario.close()
    }

    @Test
    fun aLeafSentWithoutChildrenIsFoundInTheTree() {
        // Gson builds categories in which subcategory 22 has no children of its own.
        val categories = Gson().fromJson(
            """[{"id":2,"name":"خودرو","subcategories":[{"id":21,"category_id":2,"name":"تعمیرگاه"},{"id":22,"category_id":2,"name":"لوازم یدکی"}]}]""",
            Array<Category>::class.java,
        ).toList()
        // The second element of the returned pair is the path of subcategories; for leaf 22 it
        // holds 22 alone.
        assertEquals(listOf(22L), findCategoryPath(categories, 22L)?.second?.map { it.id })
    }

    @Test
    fun distanceModeSortsByTheDevicesFixInBothTabs() {
        // Both location permissions are granted and location is enabled, so the distance mode can
        // obtain a fix.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val lm = shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        lm.setLocationEnabled(true)
        // A fix in Mashhad.
        lm.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 36.29; longitude = 59.61; time = System.currentTimeMillis()
            // The elapsed realtime is taken from the current clock, so the fix is as new as the
            // test.
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        val scenario = signedIn("09120000001")
        openTab("مشاغل")
        compose.waitForText("خوراک و نوشیدنی")
        compose.onNodeWithText("خوراک و نوشیدنی").performClick()
        compose.onNodeWithText("نزدیک\u200cترین\u200cها").performClick()
        // «km» appears once distances are shown, which means the fix was used.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("km", substring = true).fetchSemanticsNodes().isNotEmpty() }
        // The Mashhad card first, then Tehran's, ahead of the smart order.
        assertTrue(top("فست فود تجریش") < top("قنادی سارا"))

        openTab("جستجو")
        val field = compose.onNode(hasSetTextAction())
        field.performTextInput("سارا")
        field.performImeAction()
        compose.waitForText("قنادی سارا")
        compose.onNodeWithText("نزدیک\u200cترین\u200cها").performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithText("km", substring = true).fetchSemanticsNodes().isNotEmpty() }
        assertTrue(top("فست فود تجریش") < top("قنادی سارا"))
        scenario.close()
    }

    /**
     * The node's top edge in root coordinates; a smaller value means the node sits higher in the
     * list.
     */
    private fun top(text: String) = compose.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top
}
