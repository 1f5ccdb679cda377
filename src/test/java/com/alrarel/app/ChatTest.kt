/*
 * Exercises the chat screens through MainActivity while the other side acts over REST with its own
 * seed token. Helpers built on callBackend return the conversation id between a token's user and
 * another user, post a message, list up to 200 messages and sum unread counts, so each UI step can
 * be checked against the backend. openRoom signs user 1 in and opens a room; long-press menus,
 * attachments, voice recording and shares are then driven through the room's controls and
 * Robolectric shadows of the activity, permission requests and media classes. Pure helpers such as
 * ChatRoomOnPresence and clockTime are called directly.
 */
package com.alrarel.app

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaRecorder
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.alrarel.app.data.AuthUser
import com.alrarel.app.data.ChatUser
import com.alrarel.app.data.Conversation
import com.alrarel.app.ui.InAppShare
import com.alrarel.app.ui.IncomingShare
import com.alrarel.app.ui.screens.ChatRoomOnPresence
import com.alrarel.app.ui.screens.clockTime
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaRecorder

/** Chat jobs through MainActivity against the stand-in; the other side acts through its REST. */
@RunWith(RobolectricTestRunner::class)
class ChatTest : StandInBackendTest() {
    /**
     * An empty rule attaches to whatever activity launch() starts, which lets openRoom pass in a
     * share intent and return the scenario.
     */
    @get:Rule
    val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<AlrarelApp>()

    // The app's socket outlives Robolectric's reset between tests: close it with the test.
    @After
    fun close() {
        app.chatSocket.disconnect()
    }

    private fun conversation(token: String, otherId: Long) =
        callBackend(token, "/api/chat/conversations", """{"user_id":$otherId}""").getLong("conversation_id")

    private fun send(token: String, conv: Long, body: String) = callBackend(token, "/api/chat/conversations/$conv/messages", body)

    /**
     * Asks for 200 per page so the whole conversation fits on one page, and turns each JSON item
     * into a list entry.
     */
    private fun messages(token: String, conv: Long) =
        callBackend(token, "/api/chat/conversations/$conv/messages?per_page=200").getJSONArray("messages")
            .let { a -> List(a.length()) { a.getJSONObject(it) } }

    /**
     * Adds up unread_count over every conversation of the token's user; this is the number the
     * list's badge is checked against.
     */
    private fun unreadTotal(token: String) = callBackend(token, "/api/chat/conversations").getJSONArray("conversations")
        .let { a -> (0 until a.length()).sumOf { a.getJSONObject(it).getInt("unread_count") } }

    /**
     * Polls for up to ten seconds until no node shows the text.
     */
    private fun waitGone(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

    /** Signs in as Sara (user 1) and opens her room with [name]. */
    private fun openRoom(name: String, intent: Intent? = null): ActivityScenario<MainActivity> {
        val scenario = launch(intent)
        compose.signIn("09120000001")
        compose.waitForText("مشاغل")
        compose.onNodeWithText("چت").performClick()
        compose.waitForText(name)
        compose.onNodeWithText(name).performClick()
        // The composer's placeholder showing means the room is open and ready for input.
        compose.waitForText("پیام")
        return scenario
    }

    private fun typeAndSend(text: String) {
        // While a room is open the composer is the only node with a set-text action, so no label
        // is needed to find it.
        compose.onNode(hasSetTextAction()).performTextInput(text)
        compose.onNodeWithContentDescription("ارسال").performClick()
    }

    @Test
    fun theListShowsUnreadChatsAndTheBadgeClearsOnceTheyAreRead() {
        val conv = conversation("seed-token-3", 2)
        send("seed-token-3", conv, """{"message":"سلام از مینا"}""")
        launch()
        compose.signIn("09120000002")
        compose.waitForText("مشاغل")
        compose.onNodeWithText("چت").performClick()
        compose.waitForText("سلام از مینا")
        val before = unreadTotal("seed-token-2")
        assertTrue(before > 0)
        // The unread total shows on screen before any room is opened.
        compose.waitForText("$before")
        compose.onNodeWithText("مینا رستمی").performClick()
        compose.waitForText("پیام")
        compose.waitUntil(10_000) { unreadTotal("seed-token-2") < before }
        compose.onNodeWithContentDescription("بازگشت").performClick()
        compose.waitForText("جستجوی کاربر")
        val after = unreadTotal("seed-token-2")
        // Reading the room lowers the total: at zero the old number must disappear, otherwise the
        // new total shows.
        if (after == 0) waitGone("$before") else compose.waitForText("$after")
    }

    @Test
    fun aSearchedUserOpensANewRoomWhereMessagesGoBothWaysLive() {
        launch()
        compose.signIn("09120000001")
        compose.waitForText("مشاغل")
        compose.onNodeWithText("چت").performClick()
        // Searching by the handle finds the user; the first match is taken because the name can
        // appear more than once.
        compose.onNode(hasSetTextAction()).performTextInput("karimi")
        compose.waitForText("رضا کریمی")
        compose.onAllNodesWithText("رضا کریمی").onFirst().performClick()
        compose.waitForText("پیام")
        typeAndSend("سلام رضا")
        compose.waitForText("سلام رضا")
        val conv = conversation("seed-token-2", 1)
        // The backend shows the sent text in the conversation seen from the other user's side.
        assertTrue(messages("seed-token-2", conv).any { it.optString("message") == "سلام رضا" })
        send("seed-token-2", conv, """{"message":"جواب رضا"}""")
        compose.waitForText("جواب رضا")
        // The socket and ChatEvents both deliver it: one row.
        compose.waitForIdle()
        assertEquals(1, compose.onAllNodesWithText("جواب رضا").fetchSemanticsNodes().size)
    }

    @Test
    fun longPressLikesEditsAndDeletesMessages() {
        val conv = conversation("seed-token-3", 1)
        send("seed-token-3", conv, """{"message":"پیام پسندیدنی"}""")
        openRoom("مینا رستمی")
        compose.waitForText("پیام پسندیدنی")
        compose.onNodeWithText("پیام پسندیدنی").performTouchInput { longClick() }
        compose.onNodeWithText("پسندیدن").performClick()
        // A liked message shows the heart mark.
        compose.waitForText("♥")

        typeAndSend("پیش نویس")
        compose.waitForText("پیش نویس")
        compose.onNodeWithText("پیش نویس").performTouchInput { longClick() }
        compose.onNodeWithText("ویرایش").performClick()
        // Edit mode puts the message back into the composer, and replacing its text sends the edit
        // rather than a new message.
        compose.onNode(hasSetTextAction()).performTextReplacement("متن نهایی")
        compose.onNodeWithContentDescription("ارسال").performClick()
        compose.waitForText("متن نهایی")
        // An edited message carries the edited mark.
        compose.waitForText("ویرایش شده")
        compose.onNodeWithText("متن نهایی").performTouchInput { longClick() }
        compose.onNodeWithText("حذف").performClick()
        waitGone("متن نهایی")
        // Deleting also removes the message on the backend.
        assertTrue(messages("seed-token-3", conv).none { it.optString("message") == "متن نهایی" })
    }

    @Test
    fun anInboxNoticeIsNoBubbleInTheOpenRoom() {
        val conv = conversation("seed-token-3", 1)
        send("seed-token-3", conv, """{"message":"قبل از نظر"}""")
        openRoom("مینا رستمی")
        // The room's read mark follows its join on the socket: once it is in, the room is joined.
        compose.waitUntil(10_000) { messages("seed-token-3", conv).first { it.optString("message") == "قبل از نظر" }.getBoolean("is_read") }
        // A fourth seed user comments on user 1's profile, which is the inbox notice the room must
        // ignore.
        callBackend("seed-token-4", "/api/profiles/1/comments", """{"text":"کافه‌ای دنج و تمیز","rating":5}""")
        // The notice goes out on the socket ahead of this message.
        send("seed-token-3", conv, """{"message":"بعد از نظر"}""")
        compose.waitForText("بعد از نظر")
        compose.waitForIdle()
        // The comment's text must never show as a bubble in the open room.
        assertTrue(compose.onAllNodesWithText("کافه‌ای دنج و تمیز").fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun theDocksChatBadgeCountsChatMessagesAndNotInboxNotices() {
        val conv = conversation("seed-token-3", 1)
        // A returning user: the activity connects the socket on resume.
        goOnline()
        // Saving auth before launch makes the activity start logged in, without the login form.
        app.session.saveAuth("seed-token-1", AuthUser(id = 1))
        launch()
        compose.waitForText("مشاغل")
        compose.waitUntil(10_000) { app.chatSocket.isConnected() }
        // The follow produces an inbox notice; together with one chat message, a badge of 2 would
        // mean the notice was counted as well.
        callBackend("seed-token-4", "/api/profiles/1/follow", "{}")
        send("seed-token-3", conv, """{"message":"یک پیام"}""")
        val badge = { n: Int -> compose.onAllNodes(hasText("چت") and hasText("$n")).fetchSemanticsNodes().isNotEmpty() }
        // Either count ends the wait, and the assertion after the idle step decides which one the
        // badge settled on.
        compose.waitUntil(10_000) { badge(1) || badge(2) }
        compose.waitForIdle()
        assertTrue(badge(1) && !badge(2))
    }

    @Test
    fun theCameraAsksForItsPermissionBeforeAnyCaptureAndARefusalTakesNone() {
        // Login's own request is answered, so the camera's is the one open.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        conversation("seed-token-2", 1)
        val scenario = openRoom("رضا کریمی")
        // Each call removes one recorded for-result request and yields null when none remain.
        val next = { a: MainActivity -> shadowOf(a).nextStartedActivityForResult?.intent }
        // Each answer opens the attachment menu, picks the camera and replies to the permission
        // request it raised.
        val answer = { granted: Int ->
            compose.onNodeWithContentDescription("پیوست").performClick()
            compose.onNodeWithText("دوربین").performClick()
            scenario.onActivity {
                val request = next(it)!!
                // Only the permission request may be pending, with no capture started ahead of it.
                assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, request.action)
                assertNull(next(it))
                // The extras copy the framework's permission reply, naming the camera and whether
                // it was granted.
                shadowOf(it).receiveResult(request, Activity.RESULT_OK, Intent()
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", arrayOf(Manifest.permission.CAMERA))
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", intArrayOf(granted)))
            }
            compose.waitForIdle()
        }
        answer(PackageManager.PERMISSION_DENIED)
        // After a refusal nothing else was started.
        scenario.onActivity { assertNull(next(it)) }
        answer(PackageManager.PERMISSION_GRANTED)
        // After a grant, the next request is the image capture.
        scenario.onActivity { assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, next(it)?.action) }
    }

    @Test
    fun theMicOpensTheCappedRecordingBarWhichCancelsBackToTheComposer() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        conversation("seed-token-3", 1)
        openRoom("مینا رستمی")
        compose.onNodeWithContentDescription("ضبط ویس").performClick()
        // The timer shows elapsed time over the 30-second cap, in Persian digits.
        compose.waitForText("۰:۰۰ / ۰:۳۰")
        compose.onNodeWithContentDescription("لغو ضبط").performClick()
        compose.waitForText("پیام")
    }

    /** Robolectric's recorder writes no audio; this one leaves bytes in its file on stop, as a microphone would. */
    @Implements(MediaRecorder::class)
    class RecordingMediaRecorder : ShadowMediaRecorder() {
        @Implementation
        override fun stop() {
            super.stop()
            // Writes 64 bytes, 0 to 63, so the app finds a non-empty file to upload.
            File(outputPath).writeBytes(ByteArray(64) { it.toByte() })
        }
    }

    @Test
    @Config(shadows = [RecordingMediaRecorder::class])
    fun aRecordedVoiceIsSentWithItsLengthAndPlaysOnTheSharedPlayer() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Every media source reports a 3000 ms length with no preparation delay, so the shared
        // player can start at once.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(3000, 0) }
        val conv = conversation("seed-token-3", 1)
        openRoom("مینا رستمی")
        compose.onNodeWithContentDescription("ضبط ویس").performClick()
        compose.waitForText("۰:۰۰ / ۰:۳۰")
        compose.onNodeWithContentDescription("ارسال ویس").performClick()
        compose.waitUntil(10_000) { messages("seed-token-3", conv).any { it.optString("message_type") == "voice" } }
        val voice = messages("seed-token-3", conv).first { it.optString("message_type") == "voice" }
        // The stored voice must be at least one second long and have an attachment URL from its
        // upload.
        assertTrue(voice.getInt("media_duration") >= 1 && voice.getString("attachment_url").isNotBlank())
        compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription("پخش").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("پخش").performClick()
        // While playing, the button's description switches from play to stop.
        compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription("توقف").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun aGalleryImageIsUploadedAndSentAsAnImage() {
        val conv = conversation("seed-token-2", 1)
        val scenario = openRoom("رضا کریمی")
        // Written to the cache directory so the app can read it through a file URI.
        val picked = File(app.cacheDir, "pick.png").apply { writeBytes(byteArrayOf(1, 2, 3, 4)) }
        compose.onNodeWithContentDescription("پیوست").performClick()
        compose.onNodeWithText("گالری").performClick()
        scenario.onActivity {
            val shadow = shadowOf(it)
            val request = shadow.nextStartedActivityForResult
            assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
            // The only pending request must be the gallery picker, answered with the file as the
            // chosen image.
            shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        }
        // The upload ends as an image-type message on the backend, then as a rendered image in the
        // room.
        compose.waitUntil(10_000) { messages("seed-token-2", conv).any { it.optString("message_type") == "image" } }
        compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription("تصویر").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun aProfileLinkShowsItsPreviewWhichOpensTheProfile() {
        val conv = conversation("seed-token-2", 1)
        // A link to a profile path on the backend's own host, which the room shows with a profile
        // preview.
        val link = System.getProperty("alrarel.backend") + "/@mina-design"
        send("seed-token-2", conv, """{"message":"ببین $link"}""")
        val scenario = openRoom("رضا کریمی")
        compose.waitForText("مشاهده پروفایل ›")
        compose.onNodeWithText("مشاهده پروفایل ›").performClick()
        // The profile is open over the room: Back closes it first, then the room.
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.waitForIdle()
        compose.onNodeWithText("مشاهده پروفایل ›").assertExists()
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.waitForText("جستجوی کاربر")
    }

    @Test
    fun sharedTextFromAnotherAppIsSentToThePickedChat() {
        conversation("seed-token-2", 1)
        // setClass sends the share straight to MainActivity, as the system would after resolving
        // it.
        val share = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "متن از برنامهٔ دیگر")
            .setClass(app, MainActivity::class.java)
        launch(share)
        // Logged out, the share waits with its hint on the login screen.
        compose.waitForText("برای ارسال ابتدا وارد حساب کاربری شوید")
        compose.signIn("09120000001")
        compose.waitForText("ارسال به گفتگو")
        compose.waitForText("متن از برنامهٔ دیگر")
        compose.waitForText("رضا کریمی")
        compose.onNodeWithText("رضا کریمی").performClick()
        compose.onNodeWithText("ارسال").performClick()
        // Sending closes the picker, and the text then shows in the room.
        waitGone("ارسال به گفتگو")
        compose.waitForText("متن از برنامهٔ دیگر")
        val conv = conversation("seed-token-2", 1)
        // The conversation on the backend holds the shared text.
        assertTrue(messages("seed-token-2", conv).any { it.optString("message") == "متن از برنامهٔ دیگر" })
    }

    @Test
    fun theImageViewersShareOpensThePickerWhichCloses() {
        launch()
        compose.signIn("09120000001")
        compose.waitForText("مشاغل")
        // Setting the pending share directly opens the same chat picker that a share from the
        // image viewer uses.
        InAppShare.pending.value = IncomingShare(text = "از نمایشگر تصویر")
        compose.waitForText("ارسال به گفتگو")
        compose.waitForText("از نمایشگر تصویر")
        compose.onNodeWithContentDescription("بستن").performClick()
        // Closing the picker clears it without sending anything.
        waitGone("ارسال به گفتگو")
    }

    @Test
    fun presenceReadsAServerOneAsOnline() {
        val header = mutableStateOf(Conversation(7, ChatUser(userId = 2)))
        // A presence event with online set to the number 1 marks the other user as online in the
        // header state.
        ChatRoomOnPresence(header)(JSONObject().put("user_id", 2).put("online", 1))
        assertTrue(header.value.otherUser!!.isOnline)
    }

    @Test
    fun aMessagesClockKeepsItsTimestampsOffset() {
        // 10:00 at +03:30 is 06:30 UTC; 10:00 at -05:00 is 15:00 UTC.
        assertEquals(clockTime("2024-05-01T06:30:00Z"), clockTime("2024-05-01T10:00:00+03:30"))
        // Fractional seconds do not change the result; only the offset does.
        assertEquals(clockTime("2024-05-01T15:00:00Z"), clockTime("2024-05-01T10:00:00.000-05:00"))
    }
}
