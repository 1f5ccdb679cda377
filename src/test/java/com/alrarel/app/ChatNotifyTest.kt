/*
 * Runs ChatService against the backend and checks which incoming chat messages reach the app's
 * notification hook. The session is signed in as user 1 and the service is started; once the chat
 * socket connects, the other seed user opens a conversation and posts messages over REST.
 * app.onIncomingChat records what was notified, and a second socket listener counts every
 * delivery. appVisible and openConversationId mark a conversation as open on screen, so a message
 * sent while it is open arrives without a notification, and one sent after it closes is notified
 * again.
 */
package com.alrarel.app

import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.alrarel.app.data.AuthUser
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** ChatService: another member's message is notified, except while its conversation is open on screen. */
@RunWith(RobolectricTestRunner::class)
class ChatNotifyTest : StandInBackendTest() {
    private val app = ApplicationProvider.getApplicationContext<AlrarelApp>()
    /**
     * Texts handed to the notify hook, in arrival order; the test compares them to the expected
     * list at the end.
     */
    private val received = mutableListOf<String>()

    private fun asOtherUser(path: String, body: String) = callBackend("seed-token-2", path, body)

    private fun send(conversation: Long, text: String) {
        asOtherUser("/api/chat/conversations/$conversation/messages", """{"message":"$text"}""")
    }

    private fun waitUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        // Sleeping alone would not run work posted to the main thread, so each pass also idles the
        // main looper to run the callbacks the socket posted there; check fails the test after 30
        // seconds.
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    @Test
    fun anotherMembersMessageIsNotifiedUnlessItsChatIsOpenOnScreen() {
        goOnline()
        app.session.saveAuth("seed-token-1", AuthUser(id = 1))
        app.onIncomingChat = { received += it.unwrapText() }
        // The service is created and started with no flags and start id 1, which is what brings
        // the socket up.
        Robolectric.buildService(ChatService::class.java).create().startCommand(0, 1)
        waitUntil { app.chatSocket.isConnected() }
        // The other seed user opens the conversation with user 1 and gets its id back, which every
        // later send uses.
        val conversation = asOtherUser("/api/chat/conversations", """{"user_id":1}""").getLong("conversation_id")

        // Registered after the service's listener, so it sees each message once the service has.
        var delivered = 0
        app.chatSocket.addNotifyListener { delivered++ }
        send(conversation, "first")
        waitUntil { received.size == 1 }
        val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        // A notification on the chat channel must exist after the first message.
        assertTrue(notifications.allNotifications.any { it.channelId == ChatNotifier.CHANNEL_ID })

        app.appVisible = true
        app.openConversationId = conversation
        send(conversation, "while open")
        // Waiting on the delivery counter proves the second message arrived, so its absence from
        // received is not just a slow delivery.
        waitUntil { delivered == 2 }
        app.openConversationId = 0L
        send(conversation, "after")
        waitUntil { received.size == 2 }
        // The message sent while the conversation was open is left out of the notified list.
        assertEquals(listOf("first", "after"), received)
    }

    /**
     * Accepts both a payload that wraps a message object and a flat one carrying the text
     * directly.
     */
    private fun JSONObject.unwrapText(): String = optJSONObject("message")?.optString("message") ?: optString("message")
}
