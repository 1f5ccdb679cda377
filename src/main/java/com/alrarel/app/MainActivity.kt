/*
 * Turns each launching or new intent into one pending navigation target held in Compose state,
 * then hosts the Compose tree that reads those targets. onCreate and onNewIntent run the same
 * parsers in the same order: inbox flag, card extra, deep link and share capture. Only if none of
 * those claims the intent is a chat conversation read from its extras. Each parser strips the
 * extra, data or marker it consumed, so re-reading the same intent on resume or recreation does
 * not navigate again. Lifecycle callbacks track visibility and, while logged in, restart the chat
 * service and socket on every resume.
 */
package com.alrarel.app

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.alrarel.app.data.ChatEvents
import com.alrarel.app.data.ChatUser
import com.alrarel.app.data.Conversation
import com.alrarel.app.data.toChatMessage
import com.alrarel.app.data.unwrapChatPayload
import com.alrarel.app.ui.IncomingShare
import com.alrarel.app.ui.isShareIntent
import org.json.JSONObject

/**
 * Single-activity Compose host. Handles launch locations:
 *  - inbox
 *  - card deep link or vcardi_card query
 *  - profile deep link
 *  - chat navigation
 *  - Android share sheet
 */
class MainActivity : ComponentActivity() {

    /**
     * Each pending value is Compose state, so setting it recomposes the content, which resets it
     * to empty once consumed.
     */
    internal var pendingChat by mutableStateOf<Conversation?>(null)
    internal var pendingInbox by mutableStateOf(false)
    internal var pendingCardId by mutableStateOf<Long?>(null)
    internal var pendingProfileId by mutableStateOf<Long?>(null)
    internal var pendingProfileSlug by mutableStateOf<String?>(null)
    internal var pendingShareIntent by mutableStateOf<Intent?>(null)
    /**
     * Set only by captureShare, together with sharePreparing; onCreate checks it so a share launch
     * never also opens a chat.
     */
    internal var sharePickerRequested by mutableStateOf(false)
    internal var sharePreparing by mutableStateOf(false)
    /**
     * Reset to null on each captured share, so a previous share's content is never shown for a new
     * one.
     */
    internal var incomingShare by mutableStateOf<IncomingShare?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = getString(R.string.app_name)
        // applyDeepLink runs after cardFromIntent, so a card id from a deep link overrides a
        // card_id extra. captureShare runs last and clears every other target.
        pendingInbox = inboxFromIntent(intent)
        pendingCardId = cardFromIntent(intent)
        applyDeepLink(intent)
        captureShare(intent)
        // A chat is only the fallback target. For example, an intent with conversation_id 5 and
        // open_inbox true opens the inbox, and conversation_id stays in the intent because
        // chatFromIntent never runs.
        pendingChat = if (pendingInbox || pendingCardId != null || pendingProfileId != null ||
            pendingProfileSlug != null || sharePickerRequested
        ) {
            null
        } else {
            chatFromIntent(intent)
        }
        enableEdgeToEdge(
            SystemBarStyle.light(Color.parseColor("#F8FAFC"), Color.parseColor("#F8FAFC")),
            SystemBarStyle.light(Color.WHITE, Color.WHITE),
        )

        val alrarel = application.alrarel
        setContent {
            // Kept across recompositions, but it starts again at zero whenever setContent runs, as
            // after the activity is recreated.
            val chatUnread = remember { mutableIntStateOf(0) }
            // The listener is removed on dispose, so recomposition or a new alrarel never
            // leaves two listeners counting the same message.
            DisposableEffect(alrarel) {
                // Counts inbound chat messages and forwards them to ChatEvents. An inbox notice has
                // no conversation and is not counted.
                val listener: (JSONObject) -> Unit = { payload ->
                    val msg = payload.unwrapChatPayload().toChatMessage()
                    if (msg.conversationId > 0L && msg.senderId != alrarel.session.userId) chatUnread.intValue++
                    ChatEvents.publish(payload)
                }
                alrarel.chatSocket.addNotifyListener(listener)
                onDispose { alrarel.chatSocket.removeNotifyListener(listener) }
            }
            Surface(Modifier.fillMaxSize()) {
                MainActivityRoot(alrarel, this@MainActivity, chatUnread)()
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes this intent the one that onResume later hands to captureShare.
        setIntent(intent)
        pendingInbox = inboxFromIntent(intent)
        pendingCardId = cardFromIntent(intent)
        applyDeepLink(intent)
        // When a share is captured, chatFromIntent is skipped, so any conversation extras stay in
        // the intent.
        if (captureShare(intent)) {
            pendingChat = null
            pendingCardId = null
            pendingProfileId = null
            pendingProfileSlug = null
        } else {
            // Unlike onCreate, sharePickerRequested is not consulted here, so a share picker
            // requested earlier does not block a chat carried by this intent.
            pendingChat = if (pendingInbox || pendingCardId != null || pendingProfileId != null ||
                pendingProfileSlug != null
            ) {
                null
            } else {
                chatFromIntent(intent)
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // appVisible is true only between onStart and onStop.
        application.alrarel.appVisible = true
    }

    override fun onStop() {
        application.alrarel.appVisible = false
        super.onStop()
    }

    override fun onResume() {
        super.onResume()
        // For an intent already captured in onCreate or onNewIntent, the handled marker makes this
        // call return false without changing state.
        captureShare(intent)
        // Keep the chat socket alive when the app is foregrounded.
        if (application.alrarel.session.isLoggedIn) {
            ChatService.start(this)
            application.alrarel.chatSocket.connect()
        }
    }

    private fun captureShare(intent: Intent?): Boolean {
        if (!isShareIntent(intent) || intent == null) return false
        // The marker is written into the same intent object that getIntent returns, so later calls
        // on it stop here.
        if (intent.getBooleanExtra(EXTRA_SHARE_HANDLED, false)) return false
        intent.putExtra(EXTRA_SHARE_HANDLED, true)
        pendingShareIntent = intent
        incomingShare = null
        sharePickerRequested = true
        sharePreparing = true
        pendingInbox = false
        pendingChat = null
        pendingCardId = null
        pendingProfileId = null
        pendingProfileSlug = null
        return true
    }

    private fun chatFromIntent(intent: Intent?): Conversation? {
        if (intent == null) return null
        val id = intent.extraLong("conversation_id")
        // A missing, unparsable or non-positive id means no chat.
        if (id <= 0L) return null
        val otherId = intent.extraLong("other_user_id")
        val otherName = intent.getStringExtra("other_name")
        // Only conversation_id is removed; other_user_id and other_name stay behind but are
        // ignored without it.
        intent.removeExtra("conversation_id")
        return Conversation(
            id = id,
            otherUser = if (otherId > 0L) ChatUser(otherId, otherName) else null,
        )
    }

    private fun inboxFromIntent(intent: Intent?): Boolean {
        if (intent == null) return false
        val fromExtra = intent.getBooleanExtra("open_inbox", false)
        // The OPEN_CARD action also counts as opening the inbox.
        val fromAction = intent.action == "com.alrarel.app.OPEN_INBOX" ||
            intent.action == "com.alrarel.app.OPEN_CARD"
        val opened = fromExtra || fromAction
        // Only the extra is removed. The action stays, so parsing the same intent again still
        // reports the inbox.
        if (opened) intent.removeExtra("open_inbox")
        return opened
    }

    private fun applyDeepLink(intent: Intent?) {
        if (intent == null) return
        val data = intent.data ?: return
        val scheme = data.scheme.orEmpty().lowercase()
        val host = data.host.orEmpty().lowercase()
        // Scheme and host are lowercased and the path loses its outer slashes, so "/card/42/"
        // becomes "card/42".
        val path = data.path.orEmpty().trim('/')

        when {
            scheme == "alrarel" -> {
                when (host) {
                    "card" -> {
                        // A link with host card and last segment 42 sets card id 42. A non-numeric
                        // or non-positive segment leaves the target unchanged.
                        data.lastPathSegment?.toLongOrNull()?.takeIf { it > 0L }?.let { pendingCardId = it }
                    }
                    "profile" -> {
                        data.lastPathSegment?.toLongOrNull()?.takeIf { it > 0L }?.let { pendingProfileId = it }
                    }
                }
            }
            // A suffix match, so subdomains of this host are accepted too.
            host.endsWith("cardlink.example") -> {
                when {
                    path.startsWith("card/") -> {
                        // For example, "card/42/share" yields "42" and then card id 42.
                        path.removePrefix("card/").substringBefore('/')
                            .toLongOrNull()?.takeIf { it > 0L }?.let { pendingCardId = it }
                    }
                    path.startsWith("@") -> {
                        // For example, "@Jane/posts" gives the slug "jane".
                        val slug = path.removePrefix("@").substringBefore('/').trim().lowercase()
                        if (slug.isNotBlank()) pendingProfileSlug = slug
                    }
                    path == "biz" || path.startsWith("biz/") -> {
                        data.getQueryParameter("user_id")?.toLongOrNull()?.takeIf { it > 0L }
                            ?.let { pendingProfileId = it }
                    }
                }
                // The query parameters are read after the path rules, so on any path of this host
                // they override what the path set.
                data.getQueryParameter("vcardi_card")?.toLongOrNull()?.takeIf { it > 0L }
                    ?.let { pendingCardId = it }
                data.getQueryParameter("vcardi_user")?.toLongOrNull()?.takeIf { it > 0L }
                    ?.let { pendingProfileId = it }
            }
            else -> return
        }
        // Clearing the URI stops a later parse of the same intent from navigating again.
        intent.data = null
    }

    private fun cardFromIntent(intent: Intent?): Long? {
        if (intent == null) return null
        val id = intent.extraLong("card_id")
        if (id > 0L) {
            // Removed only when valid. An invalid card_id extra stays in the intent and is
            // ignored.
            intent.removeExtra("card_id")
            return id
        }
        return null
    }

    private fun Intent.extraLong(key: String): Long {
        val bundle = extras ?: return 0L
        if (!bundle.containsKey(key)) return 0L
        // Accepts numbers of any type and numeric strings: "17" gives 17, "abc" gives 0, and a
        // Double 3.9 is truncated to 3.
        return when (val value = bundle.get(key)) {
            is Long -> value
            is Int -> value.toLong()
            is Number -> value.toLong()
            is String -> value.toLongOrNull() ?: 0L
            else -> 0L
        }
    }

    companion object {
        /**
         * The key for the boolean marker that captureShare adds to a share intent once it has
         * taken it.
         */
        private const val EXTRA_SHARE_HANDLED = "alrarel_share_handled"
    }
}
