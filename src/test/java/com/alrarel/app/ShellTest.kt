/*
 * Runs MainActivity against the stub backend to check the shell around login: where sign-in lands,
 * the site link, the forced terms screen, pending deep links, Back handling and logout. Tests
 * launch through launch() and sign in with seed phone numbers whose accounts differ in state. They
 * then read the Compose tree, the shadowed application's started activities and services, and the
 * session.
 */
package com.alrarel.app

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.alrarel.app.data.AuthUser
import com.alrarel.stub.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs of the main shell: navigation after login, the site link, the terms gate with Back, deep links. */
@RunWith(RobolectricTestRunner::class)
class ShellTest : StandInBackendTest() {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun anExistingUserGoesStraightToTheShellAndOpensTheSite() {
        launch()
        compose.signIn("09120000001")
        compose.waitForText("مشاغل")
        // The login form must not show for an account that already exists.
        assertTrue(compose.onAllNodesWithText("شماره موبایل").fetchSemanticsNodes().isEmpty())
        compose.onNodeWithContentDescription("باز کردن سایت").performClick()
        val app = shadowOf(ApplicationProvider.getApplicationContext<AlrarelApp>())
        var opened: Intent? = null
        // The notification permission request starts first; the browser comes once sso answers.
        compose.waitUntil(10_000) {
            // Pops started activities until a VIEW one turns up; the elvis break leaves the loop
            // when the queue is empty, so the wait polls again later.
            while (opened == null) opened = (app.nextStartedActivity ?: break).takeIf { it.action == Intent.ACTION_VIEW }
            opened != null
        }
        // The site is opened through the backend's /sso path.
        assertEquals("/sso", opened!!.data?.path)
    }

    @Test
    fun forcedTermsStayOnBackUntilAccepted() {
        val scenario = launch()
        compose.signIn("09120000004")
        compose.waitForText("قوانین و مقررات")
        scenario.onActivity {
            // Back on the forced terms screen moves the task to the background instead of
            // dismissing the screen.
            it.onBackPressedDispatcher.onBackPressed()
            assertTrue(shadowOf(it).isTaskMovedToBack)
        }
        compose.onNodeWithText("قوانین و مقررات").assertExists()
        // The agree button is reached only after the toggleable node, a checkbox, is ticked.
        compose.waitUntil(10_000) { compose.onAllNodes(isToggleable()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(isToggleable()).performClick()
        compose.onNodeWithText("موافقم", substring = true).performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithText("قوانین و مقررات").fetchSemanticsNodes().isEmpty() }
        assertFalse(ApplicationProvider.getApplicationContext<AlrarelApp>().session.needsTerms)
    }

    @Test
    fun aCardLinkWaitsForLoginAndIsThenConsumed() {
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("alrarel://card/5"))
            .setClass(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
        val scenario = launch(link)
        // Before login the card link is only held as pendingCardId 5.
        scenario.onActivity { assertEquals(5L, it.pendingCardId) }
        compose.signIn("09120000002")
        compose.waitForText("مشاغل")
        compose.waitForIdle()
        // After login the shell opens the card and clears the pending id.
        scenario.onActivity { assertNull(it.pendingCardId) }
    }

    @Test
    fun aSlugLinkOpensItsProfileWhenTheAnswerComesLate() {
        val app = ApplicationProvider.getApplicationContext<AlrarelApp>()
        goOnline()
        // Saving a token and user first lets launch skip the login screen.
        app.session.saveAuth("seed-token-2", AuthUser(id = 2))
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("https://cardlink.example/@sara-cafe")).setClass(app, MainActivity::class.java)
        // The stand-in answers nothing while its state is held, so the lookup is still out after the
        // link is taken and the frames that follow.
        synchronized(StubServer.store) {
            launch(link)
            compose.waitForIdle()
        }
        compose.waitForText("لغو دنبال کردن")
    }

    /**
     * Presses Back once and reports whether the task moved to the background, that is, whether the
     * app was left.
     */
    private fun ActivityScenario<MainActivity>.back(): Boolean {
        var movedToBack = false
        onActivity {
            it.onBackPressedDispatcher.onBackPressed()
            movedToBack = shadowOf(it).isTaskMovedToBack
        }
        compose.waitForIdle()
        return movedToBack
    }

    @Test
    fun backLeavesAnotherTabForHomeAndOnlyThenTheApp() {
        val scenario = launch()
        compose.signIn("09120000001")
        compose.waitForText("مشاغل")
        compose.onNodeWithText("مشاغل").performClick()
        // The first Back returns from the other tab to home without leaving; only the second
        // leaves the app.
        assertFalse(scenario.back())
        assertTrue(scenario.back())
    }

    @Test
    fun anInboxLinkOpensTheInboxAfterLoginAndBackClosesIt() {
        val link = Intent().putExtra("open_inbox", true)
            .setClass(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
        val scenario = launch(link)
        compose.signIn("09120000002")
        compose.waitForText("مشاغل")
        // The first Back closes the inbox opened by the link; the second leaves the app.
        assertFalse(scenario.back())
        assertTrue(scenario.back())
    }

    @Test
    fun logoutFromTheAccountTabClearsTheSessionAndReturnsToLogin() {
        val scenario = launch()
        compose.signIn("09120000001")
        compose.waitForText("مشاغل")
        compose.onNodeWithText("من").performClick()
        compose.waitForText("خروج از حساب")
        compose.onNodeWithText("خروج از حساب").performScrollTo().performClick()
        compose.waitForText("شماره موبایل")
        assertNull(ApplicationProvider.getApplicationContext<AlrarelApp>().session.token)
        // Logout must also stop ChatService.
        scenario.onActivity { assertEquals(ChatService::class.java.name, shadowOf(it).nextStoppedService?.component?.className) }
        compose.signIn("09120000001")
        compose.waitForText("مشاغل")
        // Signing in again lands on home, not the account tab that was open before logout.
        assertTrue(compose.onAllNodesWithText("خروج از حساب").fetchSemanticsNodes().isEmpty())
    }
}
