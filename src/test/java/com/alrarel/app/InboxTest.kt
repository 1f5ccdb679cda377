/*
 * Exercises the notifications inbox end to end on Robolectric. The tests create server-side events
 * through callBackend or StubServer, drive the signed-in app through the inbox overlay and its
 * rows, and check the results on screen and through the server's unread count. The socket tests
 * skip the login screen: listenAs saves a seed token in the session and starts ChatService by
 * hand. posted then polls the shadow NotificationManager until a matching notification appears,
 * and a tap is replayed by launching MainActivity with the intent saved in that notification's
 * PendingIntent.
 */
package com.alrarel.app

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.alrarel.app.data.AuthUser
import com.alrarel.stub.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** The notifications inbox and the system notifications that lead to it or to a conversation. */
@RunWith(RobolectricTestRunner::class)
class InboxTest : StandInBackendTest() {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<AlrarelApp>()
    /**
     * A getter rather than a stored value, so every read takes the shadow of the manager from the
     * application again.
     */
    private val notifications get() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

    /**
     * Reads the unread count from the server for the given token, independent of what the UI
     * shows.
     */
    private fun unread(token: String) = callBackend(token, "/api/notifications").getInt("unread")

    private fun ActivityScenario<MainActivity>.back() {
        // Back goes through the OnBackPressedDispatcher so the app's registered callbacks handle
        // it, and waitForIdle lets the recomposition that follows finish before the next check.
        onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.waitForIdle()
    }

    private fun openInbox() {
        compose.waitForText("مشاغل")
        compose.onNodeWithContentDescription("اعلان‌ها").performClick()
        compose.waitForText("اعلان‌ها")
    }

    private fun tapRow(title: String) {
        // Substring match, because a row's title can sit inside longer text in that row.
        compose.waitUntil(10_000) { compose.onAllNodesWithText(title, substring = true).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText(title, substring = true).performClick()
    }

    /** Signs [user] in without the login screen and runs ChatService until its socket is up. */
    private fun listenAs(user: Long) {
        goOnline()
        // The token follows the seed-token-N pattern the tests use for user N, so the session
        // belongs to that user.
        app.session.saveAuth("seed-token-$user", AuthUser(id = user))
        // create followed by startCommand runs the service's start on the test thread. The socket
        // connection is then awaited with waitFor.
        Robolectric.buildService(ChatService::class.java).create().startCommand(0, 1)
        waitFor { app.chatSocket.isConnected() }
    }

    private fun waitFor(condition: () -> Boolean) {
        // Polls for up to 30 seconds. Between tries it sleeps 50 ms and idles the main looper,
        // because under Robolectric, work posted to the main thread from other threads runs only
        // when the test idles the looper.
        val end = System.currentTimeMillis() + 30_000
        while (!condition()) {
            // Once the deadline passes, check throws IllegalStateException with «timed out», so
            // the test fails rather than hanging.
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /**
     * Returns the first posted notification that satisfies match, after waiting for one to exist.
     * match is evaluated on more than one pass.
     */
    private fun posted(match: (Notification) -> Boolean): Notification {
        waitFor { notifications.allNotifications.any(match) }
        return notifications.allNotifications.first(match)
    }

    /**
     * savedIntent is the Intent the PendingIntent was built from, which lets a test replay the tap
     * by launching it.
     */
    private fun Notification.tapIntent(): Intent = shadowOf(contentIntent).savedIntent

    @Test
    fun theBellOpensAPagedInboxWhoseUnreadCountReachesTheBadgeUntilAllAreRead() {
        // The oldest of 16 notices is a like, so it only comes with the second page.
        callBackend("seed-token-2", "/api/cards/106/like?type=like", "{}")
        // Fifteen follows of profile 3, after one like of card 106, make 16 notices for user 3,
        // with the like being the oldest.
        repeat(15) { callBackend("seed-token-2", "/api/profiles/3/follow", "{}") }
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.signIn("09120000003")
        openInbox()
        compose.waitForText("16 خوانده‌نشده")
        scenario.back()
        // After Back, the same count appears as the bell's badge.
        compose.onNodeWithText("16").assertExists()

        openInbox()
        // The inbox overlay's list comes after the feed's under it.
        val list = compose.onAllNodes(hasScrollToIndexAction()).onLast()
        // The scroll is retried until the «بیشتر» row exists, since the first page may still be
        // loading.
        compose.waitUntil(10_000) { scrolledTo { list.performScrollToNode(hasText("بیشتر")) } }
        compose.onNodeWithText("بیشتر").performClick()
        // The like's row appears only after «بیشتر» has loaded the second page.
        compose.waitUntil(10_000) { scrolledTo { list.performScrollToNode(hasText("برنامه نویسی وب مینا", substring = true)) } }
        compose.onNodeWithText("خواندن همه").performClick()
        compose.waitForText("همه خوانده شده")
        scenario.back()
        // No «16» is left anywhere, so the badge has gone, and the server agrees with zero unread.
        assertTrue(compose.onAllNodesWithText("16").fetchSemanticsNodes().isEmpty())
        assertEquals(0, unread("seed-token-3"))
        scenario.close()
    }

    @Test
    fun pageOneStaysReadableOffline() {
        // An admin announcement addressed to user 2 gives page one a known row.
        StubServer.adminNotice(2, "admin_announcement", "نسخهٔ تازه", "به‌روزرسانی کنید", "announcement")
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.signIn("09120000002")
        openInbox()
        compose.waitForText("نسخهٔ تازه")
        scenario.back()
        // The active network loses its internet capability, as in flight mode.
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Empty capabilities take the internet capability away from the active network while that
        // network stays the active one.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance())
        openInbox()
        // The announcement still shows without internet, so page one is displayed from the earlier
        // opening.
        compose.waitForText("نسخهٔ تازه")
        scenario.close()
    }

    @Test
    fun aTappedRowIsReadAndOpensInPlaceTheTermsModalOrItsAccountPage() {
        StubServer.adminNotice(1, "admin_announcement", "اطلاعیهٔ تعطیلات", "دفتر تا شنبه بسته است", "announcement")
        StubServer.adminNotice(1, "terms_updated", "قوانین تازه", null, "terms")
        // A ticket from user 1, answered by the admin, yields a third notice besides the two admin
        // notices.
        val ticket = callBackend("seed-token-1", "/api/support/tickets", """{"subject":"فاکتور","message":"سلام"}""")
        StubServer.adminReply(ticket.getJSONObject("ticket").getLong("id"), "بررسی شد")
        // The count is read once all three notices exist, so the final check expects exactly three
        // fewer after each row has been tapped.
        val before = unread("seed-token-1")
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.signIn("09120000001")
        openInbox()
        tapRow("اطلاعیهٔ تعطیلات")
        compose.waitForText("دفتر تا شنبه بسته است")
        scenario.back()
        // Back from the announcement returned to the inbox, so the terms row is tapped without
        // reopening it.
        tapRow("قوانین تازه")
        compose.waitForText("قوانین و مقررات سایت بروز شد")
        scenario.back()
        // Back from the terms modal leaves the inbox, so the inbox is opened again.
        openInbox()
        tapRow("پاسخ جدید به تیکت «فاکتور»")
        // The ticket opens on the support page: Back leads from it to the list, then to the account dashboard.
        compose.waitForText("بررسی شد")
        scenario.back()
        compose.waitForText("پشتیبانی")
        // After Back, the reply text is gone from the tree, so the ticket view closed while the
        // support list remained.
        assertTrue(compose.onAllNodesWithText("بررسی شد").fetchSemanticsNodes().isEmpty())
        scenario.back()
        compose.waitForText("حساب من")
        assertEquals(before - 3, unread("seed-token-1"))
        scenario.close()
    }

    @Test
    fun aNoticeOverTheSocketPostsANotificationWhoseTapOpensTheInboxOverItsCard() {
        listenAs(2)
        // User 3 likes card 104, whose notice is expected to reach user 2's socket, which listenAs
        // opened.
        callBackend("seed-token-3", "/api/cards/104/like?type=like", "{}")
        // Matched on a title that contains the card's name.
        val shown = posted { it.extras.getString(Notification.EXTRA_TITLE).orEmpty().contains("برق خودرو کریمی") }
        assertEquals(ChatNotifier.CHANNEL_ID, shown.channelId)
        val tap = shown.tapIntent()
        // The tap intent carries the open-card action and card 104, which MainActivity uses to
        // open the inbox over that card.
        assertEquals(ChatNotifier.ACTION_OPEN_CARD, tap.action)
        assertEquals(104L, tap.getLongExtra(ChatNotifier.EXTRA_CARD_ID, 0))
        val scenario = ActivityScenario.launch<MainActivity>(tap)
        tapRow("کارت «برق خودرو کریمی» را پسندید")
        // The row opens its card's modal.
        compose.waitForText("اهدای امتیاز")
        scenario.close()
    }

    @Test
    fun aChatNotificationTapOpensItsConversationWhichCancelsTheNotification() {
        listenAs(1)
        // User 2 opens a conversation with user 1 and sends a message, which reaches user 1's
        // socket.
        val conversation = callBackend("seed-token-2", "/api/chat/conversations", """{"user_id":1}""").getLong("conversation_id")
        callBackend("seed-token-2", "/api/chat/conversations/$conversation/messages", """{"message":"سلام سارا"}""")
        val shown = posted { it.extras.getString(Notification.EXTRA_TEXT) == "سلام سارا" }
        assertEquals(ChatNotifier.CHANNEL_ID, shown.channelId)
        // The chat's stored notice does not come again as an inbox notification.
        assertEquals(1, notifications.allNotifications.count { it.channelId == ChatNotifier.CHANNEL_ID })
        val scenario = ActivityScenario.launch<MainActivity>(shown.tapIntent())
        // The app records the open conversation in openConversationId, which must equal the one
        // the notification was for.
        compose.waitUntil(10_000) { app.openConversationId == conversation }
        compose.waitUntil(10_000) { notifications.allNotifications.none { it.channelId == ChatNotifier.CHANNEL_ID } }
        scenario.close()
    }
}
