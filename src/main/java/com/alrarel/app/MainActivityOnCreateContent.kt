/*
 * Builds the app's signed-in and signed-out UI as one Compose tree: Content keeps every navigation
 * flag (tab, chat, card, profile, designer, inbox, account route, terms gate, share picker) in
 * remembered state holders. The top-level functions take those holders as parameters and change
 * them together, so one action (logout, opening a chat, showing a place on the map, passing the
 * terms gate, popping Back) resets or sets a consistent group of flags. Pending fields on
 * MainActivity, filled by deep links, notifications and share intents, are read and then cleared
 * by LaunchedEffects once the user is logged in. The layout stacks a header, the tab content and
 * the dock, then draws overlays in the same order that popOverlay closes them in reverse.
 */
package com.alrarel.app

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.Map
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Style
import androidx.compose.material.icons.filled.Work
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.alrarel.app.data.Card
import com.alrarel.app.data.Conversation
import com.alrarel.app.ui.AppConnectionBanner
import com.alrarel.app.ui.ChromicBackground
import com.alrarel.app.ui.InAppShare
import com.alrarel.app.ui.readIncomingShare
import com.alrarel.app.ui.screens.AccountDashboard
import com.alrarel.app.ui.screens.ChatListScreen
import com.alrarel.app.ui.screens.ChatRoomScreen
import com.alrarel.app.ui.screens.AccountRoute
import com.alrarel.app.ui.screens.InboxScreen
import com.alrarel.app.ui.screens.DesignerScreen
import com.alrarel.app.ui.screens.AboutScreen
import com.alrarel.app.ui.screens.AccountFeedScreen
import com.alrarel.app.ui.screens.AppearanceScreen
import com.alrarel.app.ui.screens.EditProfileScreen
import com.alrarel.app.ui.screens.FeedbackScreen
import com.alrarel.app.ui.screens.FollowListScreen
import com.alrarel.app.ui.screens.BusinessProfileScreen
import com.alrarel.app.ui.screens.CardDetailScreen
import com.alrarel.app.ui.screens.FeedScreen
import com.alrarel.app.ui.screens.ImageViewerHost
import com.alrarel.app.ui.screens.ViewerImage
import com.alrarel.app.ui.screens.JobsIndexScreen
import com.alrarel.app.ui.screens.LoginScreen
import com.alrarel.app.ui.screens.MapScreen
import com.alrarel.app.ui.screens.MyCardsScreen
import com.alrarel.app.ui.screens.ProfileScreen
import com.alrarel.app.ui.screens.ReferralScreen
import com.alrarel.app.ui.screens.SupportScreen
import com.alrarel.app.ui.screens.SearchScreen
import com.alrarel.app.ui.screens.TermsAgreementScreen
import com.alrarel.app.ui.screens.VerificationScreen
import com.alrarel.app.ui.screens.WalletScreen
import com.alrarel.app.ui.theme.chroma
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.launch

// Dock slot 3 (designer) is not a tab: dock slots after it map one tab lower.
internal fun dockToTab(dock: Int) = if (dock > 3) dock - 1 else dock
/**
 * Inverse of dockToTab: tabs 0 to 2 keep their index, and tab 3 (map) becomes dock slot 4 and tab
 * 5 becomes slot 6. No tab ever maps to slot 3, so the designer slot is never the highlighted one.
 */
internal fun tabToDock(tab: Int) = if (tab >= 3) tab + 1 else tab

/**
 * Signs the user out and puts every navigation flag it receives back to its starting value, with
 * tab 0, no chat, card, profile, inbox or account page, and a zero inbox count. Setting loggedIn
 * to false makes Content show the login screen and restarts the effects keyed on it.
 */
internal fun logout(app: AlrarelApp, activity: MainActivity, loggedIn: MutableState<Boolean>, tab: MutableIntState, openChat: MutableState<Conversation?>, openInbox: MutableState<Boolean>, inboxUnread: MutableIntState, openCard: MutableState<Card?>, openCardId: MutableState<Long?>, openProfileId: MutableState<Long?>, openDesigner: MutableState<Boolean>, accountRoute: MutableState<AccountRoute?>, profileOverCard: MutableState<Boolean>) {
    // The session is cleared and the chat service and socket are stopped before the UI flags
    // change.
    app.session.clear(); ChatService.stop(activity)
    // An open conversation id of 0 is what the chat-tracking effect in Content also writes when no
    // chat is open.
    app.chatSocket.disconnect(); app.onIncomingChat = null; app.openConversationId = 0L
    loggedIn.value = false; tab.intValue = 0; openChat.value = null; openInbox.value = false
    inboxUnread.intValue = 0; openCard.value = null; openCardId.value = null; openProfileId.value = null
    openDesigner.value = false; accountRoute.value = null; profileOverCard.value = false
}

// ---- Guidelines gate ----------------------------------------------------
// Run a job that needs the guidelines accepted: re-check the gate with the
// server, then queue it + open the modal if still required.
internal fun requireTerms(
    scope: CoroutineScope, app: AlrarelApp,
    needsTerms: MutableState<Boolean>,
    pendingTermsAction: MutableState<String?>,
    termsMessage: MutableState<String?>,
    forceTerms: MutableState<Boolean>,
    showTerms: MutableState<Boolean>,
    designerCardId: MutableLongState,
    openDesigner: MutableState<Boolean>,
    tab: MutableIntState,
    accountRoute: MutableState<AccountRoute?>,
    action: String, message: String,
) {
    // The gate check runs in the caller's coroutine scope, so the caller returns at once and the
    // modal or the action follows when the server answers.
    scope.launch {
        // Any failure of the request, or a missing data field, becomes null here and is handled by
        // the first branch below.
        val terms = runCatching { app.api.siteTerms().data }.getOrNull()
        // Unknown answers fall back to the stored flag.
        val need = when {
            // Example: with no answer the stored session flag decides. With enabled false the gate
            // is off whatever needsAccept says. With enabled true and needsAccept null, the stored
            // flag decides again.
            terms == null -> app.session.needsTerms
            !terms.enabled -> false
            terms.needsAccept == true -> true
            terms.needsAccept == false -> false
            else -> app.session.needsTerms
        }
        // The result goes both to the session, where it persists, and to the Compose state that
        // Content reads, so the two agree after each check.
        app.session.needsTerms = need; needsTerms.value = need
        if (need) {
            // Still required: the action string is queued so the accept handler can run it later,
            // and the modal opens in its dismissible form.
            openTermsFor(app, pendingTermsAction, termsMessage, forceTerms, showTerms,
                needsTerms, action, message)
        } else {
            // Not required: the action runs at once with no modal.
            runTermsAction(designerCardId, openDesigner, tab, accountRoute, action)
        }
    }
}

// Show a specific place on the in-app map: open + recenter the Map screen.
internal fun showOnAppMap(
    openDesigner: MutableState<Boolean>,
    openCard: MutableState<Card?>,
    openCardId: MutableState<Long?>,
    openProfileId: MutableState<Long?>,
    profileOverCard: MutableState<Boolean>,
    accountRoute: MutableState<AccountRoute?>,
    openChat: MutableState<Conversation?>,
    mapLat: MutableState<Double?>,
    mapLng: MutableState<Double?>,
    tab: MutableIntState,
    lat: Double, lng: Double,
) {
    // Closes the designer, card, profile, account page and chat so the map tab is visible. The
    // inbox, terms modal and share picker are not touched here.
    openDesigner.value = false
    openCard.value = null; openCardId.value = null; openProfileId.value = null
    profileOverCard.value = false; accountRoute.value = null; openChat.value = null
    // The coordinates stay in state after this, and MapScreen receives them as its centre every
    // time tab 3 is shown.
    mapLat.value = lat; mapLng.value = lng
    // Tab 3 is the map tab, which tabToDock shows as dock slot 4.
    tab.intValue = 3
}

// Open a 1:1 chat with a user.
internal fun startChat(
    scope: CoroutineScope, app: AlrarelApp,
    openDesigner: MutableState<Boolean>,
    openCard: MutableState<Card?>,
    openCardId: MutableState<Long?>,
    openProfileId: MutableState<Long?>,
    profileOverCard: MutableState<Boolean>,
    accountRoute: MutableState<AccountRoute?>,
    tab: MutableIntState,
    openChat: MutableState<Conversation?>,
    userId: Long,
) {
    // Creating or fetching the conversation needs the server, so navigation only changes after it
    // answers.
    scope.launch {
        val created = runCatching {
            app.api.createConversation(mapOf("user_id" to userId)).data
        }.getOrNull() ?: return@launch
        // Every overlay that could cover the chat tab is cleared before switching tab.
        openDesigner.value = false; openCard.value = null; openCardId.value = null
        openProfileId.value = null; profileOverCard.value = false; accountRoute.value = null
        tab.intValue = 4
        // Tab 4 shows ChatRoomScreen instead of the chat list whenever openChat is non-null.
        openChat.value = Conversation(created.conversationId, created.otherUser)
    }
}

// Apply a gated action once the guidelines are accepted.
internal fun runTermsAction(
    designerCardId: MutableLongState,
    openDesigner: MutableState<Boolean>,
    tab: MutableIntState,
    accountRoute: MutableState<AccountRoute?>,
    action: String,
) {
    // Actions are plain strings. Any string that matches none of the three forms below does
    // nothing.
    when {
        // Designer card id 0 means a new design, not editing an existing card.
        action == "designer" -> { designerCardId.longValue = 0L; openDesigner.value = true }
        action.startsWith("card:") -> {
            // Example: "card:42" edits card 42. "card:abc" fails to parse and falls back to 0,
            // which opens an empty designer.
            designerCardId.longValue = action.removePrefix("card:").toLongOrNull() ?: 0L
            openDesigner.value = true
        }
        // Tab 5 is the account tab. Setting the route shows the edit page inside it.
        action == "editProfile" -> { tab.intValue = 5; accountRoute.value = AccountRoute.EditProfile }
    }
}

// Pop the innermost visible overlay on Back. Order matches "topmost overlay first".
internal fun popOverlay(
    activity: MainActivity,
    outer: MainActivity,
    showTerms: MutableState<Boolean>,
    forceTerms: MutableState<Boolean>,
    pendingTermsAction: MutableState<String?>,
    termsMessage: MutableState<String?>,
    shareSending: MutableState<Boolean>,
    shareError: MutableState<String?>,
    openInbox: MutableState<Boolean>,
    openDesigner: MutableState<Boolean>,
    designerCardId: MutableLongState,
    openProfileId: MutableState<Long?>,
    openCardId: MutableState<Long?>,
    profileOverCard: MutableState<Boolean>,
    openCard: MutableState<Card?>,
    openChat: MutableState<Conversation?>,
    accountRoute: MutableState<AccountRoute?>,
) {
    // Each Back press closes one layer only, the first match from the top. If nothing matches,
    // this function changes nothing.
    when {
        // Required gate: the modal can't be dismissed — back minimizes the app,
        // never completing the gate.
        showTerms.value && forceTerms.value -> { activity.moveTaskToBack(true) }
        // Back closes the guidelines modal and drops the pending gated action.
        showTerms.value -> { showTerms.value = false; pendingTermsAction.value = null; termsMessage.value = null }
        // While the share is sending, back is swallowed; otherwise it cancels the pending share.
        outer.sharePickerRequested || outer.incomingShare != null -> {
            // While a send is in flight, the branch still matches but clears nothing, so Back does
            // nothing until the send ends.
            if (!shareSending.value) {
                // Clearing both the request flag and the incoming share is what closes the picker,
                // because Content shows it while either is set.
                outer.sharePickerRequested = false
                outer.incomingShare = null
                outer.sharePreparing = false
                shareError.value = null
            }
        }
        // The inbox is drawn above the card, profile and designer layers, so it closes before
        // them.
        openInbox.value -> { openInbox.value = false }
        // Resets the designer card id as well, so the next plain open starts from a new design.
        openDesigner.value -> { openDesigner.value = false; designerCardId.longValue = 0L }
        // The profile closes first when there is no card, or when it sits above the card. Example:
        // a card is open and its author is tapped, so profileOverCard is true and Back closes the
        // profile while the card stays. When the profile was opened first and a card was opened
        // from it, the card branch below runs first.
        openProfileId.value != null && (openCardId.value == null || profileOverCard.value) -> {
            openProfileId.value = null; profileOverCard.value = false
        }
        // Clears the preloaded Card together with its id and drops the profile-over-card mark that
        // belonged to this card.
        openCardId.value != null -> {
            openCard.value = null; openCardId.value = null; profileOverCard.value = false
        }
        openChat.value != null -> { openChat.value = null }
        // Any account sub-page goes back to the dashboard first. The next Back, with the route at
        // Dashboard, closes the account area.
        accountRoute.value != null && accountRoute.value != AccountRoute.Dashboard -> {
            accountRoute.value = AccountRoute.Dashboard
        }
        accountRoute.value != null -> { accountRoute.value = null }
    }
}

// Queue the action and open the guidelines modal.
internal fun openTermsFor(
    app: AlrarelApp,
    pendingTermsAction: MutableState<String?>,
    termsMessage: MutableState<String?>,
    forceTerms: MutableState<Boolean>,
    showTerms: MutableState<Boolean>,
    needsTerms: MutableState<Boolean>,
    action: String?, message: String,
) {
    // The action may be null, in which case accepting opens nothing afterwards. The message is the
    // text the modal shows.
    pendingTermsAction.value = action; termsMessage.value = message
    // Not forced: back / outside-tap just closes the modal so the user can read.
    forceTerms.value = false; showTerms.value = true
    // Marks the gate as needed in the session and in Compose state, so later checks that fall back
    // to the stored flag still require it.
    app.session.needsTerms = true; needsTerms.value = true
}

/**
 * Holds the activity, the application object and the shared chat unread counter, and builds all UI
 * state inside Content.
 */
class MainActivityOnCreateContent(
    private val mainActivity: MainActivity,
    private val app: AlrarelApp,
    // MainActivity counts inbound chat messages into it; the chat list sets it to the unread total.
    private val chatUnread: MutableIntState,
) {
    @Composable
    fun Content() {
        // Read from the session once, when first composed. After that, only the login callback and
        // logout change it.
        val loggedIn = remember { mutableStateOf(app.session.isLoggedIn) }
        // Tab index 0 to 5, shown in the dock through tabToDock. The designer is an overlay, not a
        // tab.
        val tab = remember { mutableIntStateOf(0) }
        val openChat = remember { mutableStateOf<Conversation?>(null) }
        val openCard = remember { mutableStateOf<Card?>(null) }
        // A non-null id is what shows the card modal. openCard may also carry an already loaded
        // Card that is passed along with the id.
        val openCardId = remember { mutableStateOf<Long?>(null) }
        // A non-null id shows the business profile modal. profileOverCard decides whether it is
        // drawn below or above the card modal.
        val openProfileId = remember { mutableStateOf<Long?>(null) }
        val openDesigner = remember { mutableStateOf(false) }
        // The card the designer edits. 0 means a new design.
        val designerCardId = remember { mutableLongStateOf(0L) }
        val profileOverCard = remember { mutableStateOf(false) } // profile opened on top of a card modal
        val accountRoute = remember { mutableStateOf<AccountRoute?>(null) }
        val chatCardId = remember { mutableLongStateOf(0L) }
        // Seeded from the session and updated by the gate check, the login callback and the terms
        // handlers.
        val needsTerms = remember { mutableStateOf(app.session.needsTerms) }
        val showTerms = remember { mutableStateOf(false) }
        // `forceTerms`: back-press leaves the app instead of closing the terms modal.
        val forceTerms = remember { mutableStateOf(false) }
        val termsMessage = remember { mutableStateOf<String?>(null) }
        // The gated action waiting for acceptance, in the string form runTermsAction reads. It is
        // null when nothing is queued.
        val pendingTermsAction = remember { mutableStateOf<String?>(null) }
        // Centre passed to MapScreen. Both values are null until showOnAppMap sets them.
        val mapLat = remember { mutableStateOf<Double?>(null) }
        val mapLng = remember { mutableStateOf<Double?>(null) }
        val secondaryTab = remember { mutableIntStateOf(0) }
        val showAccount = remember { mutableStateOf(false) }
        val sharePickerOpen = remember { mutableStateOf(false) }
        // The image the card or profile modal shows full-screen.
        val viewer = remember { mutableStateOf<ViewerImage?>(null) }
        val shareMessage = remember { mutableStateOf<String?>(null) }
        val showFilter = remember { mutableStateOf(false) }
        val openInbox = remember { mutableStateOf(false) }
        // The count shown on the header bell badge, which is hidden at 0. Logout sets it back to
        // 0.
        val inboxUnread = remember { mutableIntStateOf(0) }
        // 0 means no ticket: the support page opens on its list.
        val supportTicketId = remember { mutableLongStateOf(0L) }
        // True while a share is being sent. popOverlay then ignores Back for the picker.
        val shareSending = remember { mutableStateOf(false) }
        val shareError = remember { mutableStateOf<String?>(null) }
        // True while the site link is being fetched. The site button is then disabled and shows a
        // spinner instead of its icon.
        val openingSite = remember { mutableStateOf(false) }
        val scope = rememberCoroutineScope()

        // Notification permission (Android 13+); the app proceeds regardless of the answer.
        val notifyPermission = rememberLauncherForActivityResult(
            ActivityResultContracts.RequestPermission(),
            NotifyPermissionCallback,
        )
        // Three parallel lists indexed by dock slot 0 to 6. The dock loop walks the labels and
        // uses the same index for the icons and colors, so all three must keep the same length and
        // order.
        val dockLabels = listOf("لیست", "مشاغل", "جستجو", "طراحی", "نقشه", "چت", "من")
        val dockIcons = listOf(
            Icons.Filled.Home, Icons.Filled.Work, Icons.Filled.Search, Icons.Filled.Style,
            Icons.Filled.Map, Icons.AutoMirrored.Filled.Chat, Icons.Filled.Person,
        )
        val dockColors = listOf(
            Color(0xFF6366F1), Color(0xFF8B5CF6), Color(0xFF0EA5E9), Color(0xFFF97316),
            Color(0xFF10B981), Color(0xFF2563EB), Color(0xFFEC4899),
        )
        // Runs on first composition and again each time loggedIn changes. The logged-out run
        // returns at once.
        LaunchedEffect(loggedIn.value) {
            if (!loggedIn.value) return@LaunchedEffect
            // The chat service starts on every login. logout stops it.
            ChatService.start(mainActivity)
            // The runtime notification permission exists only from API 33 on, and it is asked for
            // only when it is not yet granted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                ContextCompat.checkSelfPermission(mainActivity, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED
            ) notifyPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
            // A gate still pending at login opens the forced modal with no queued action, so Back
            // leaves the app instead of closing it.
            if (needsTerms.value) {
                pendingTermsAction.value = null; termsMessage.value = null
                forceTerms.value = true; showTerms.value = true
            }
        }
        // On logout the secondary tab goes back to 0.
        LaunchedEffect(loggedIn.value) {
            if (!loggedIn.value) secondaryTab.intValue = 0
        }
        // Keyed on the activity's pending share intent as well as login, so a share that arrives
        // while logged out is handled once the user logs in.
        LaunchedEffect(mainActivity.pendingShareIntent, loggedIn.value) {
            if (mainActivity.pendingShareIntent == null) return@LaunchedEffect
            // The intent stays pending here, and the login hint shows above the login form.
            if (!loggedIn.value) {
                shareMessage.value = "برای ارسال ابتدا وارد حساب کاربری شوید"
                return@LaunchedEffect
            }
            // Clears a hint left from a logged-out attempt.
            shareMessage.value = null
            // The shared text and files are read off the main thread; the picker shows them.
            val intent = mainActivity.pendingShareIntent ?: return@LaunchedEffect
            // Reading the shared content runs on the IO dispatcher, and the effect resumes here
            // with the result.
            val share = withContext(Dispatchers.IO) { readIncomingShare(mainActivity, intent) }
            // Cleared only after the read, so a rerun of this effect does not read the same intent
            // again.
            mainActivity.pendingShareIntent = null
            mainActivity.incomingShare = share
            mainActivity.sharePreparing = false
            // An empty share is still set as incomingShare, so the picker opens and shows this
            // error instead of a preview.
            if (share.isEmpty) shareError.value = "محتوایی برای ارسال پیدا نشد"
        }
        // The image viewer's "send in chat" opens the same picker.
        LaunchedEffect(loggedIn.value) {
            // The collection lasts only while logged in. Logging out changes the key, which
            // cancels it.
            if (!loggedIn.value) return@LaunchedEffect
            // Each non-null value is taken once. Writing null back makes the flow emit null next,
            // which the check skips.
            InAppShare.pending.collect { share ->
                if (share != null) {
                    InAppShare.pending.value = null
                    mainActivity.incomingShare = share
                    mainActivity.sharePickerRequested = true
                    mainActivity.sharePreparing = false
                }
            }
        }
        // When login finishes with a share already read, the hint is removed.
        LaunchedEffect(loggedIn.value) {
            if (loggedIn.value && mainActivity.incomingShare != null) shareMessage.value = null
        }
        // OS deep links and notification taps → inbox, card modal or profile modal.
        LaunchedEffect(mainActivity.pendingInbox, mainActivity.pendingCardId, mainActivity.pendingProfileId, mainActivity.pendingProfileSlug, loggedIn.value) {
            // Pending targets wait while logged out and are consumed when the login key changes.
            if (!loggedIn.value) return@LaunchedEffect
            // The inbox request closes every other overlay and the account area first, so the
            // inbox is the only open layer.
            if (mainActivity.pendingInbox) {
                mainActivity.pendingInbox = false
                openDesigner.value = false; showAccount.value = false; accountRoute.value = null
                openCard.value = null; openCardId.value = null; openProfileId.value = null
                profileOverCard.value = false; openChat.value = null
                openInbox.value = true
            }
            // Push / universal-link → open that card in one overlay
            // (same feed-screen modal as tapping a post).
            val cardId = mainActivity.pendingCardId
            // A card from a link closes any profile, so the card modal shows on its own.
            if (cardId != null) {
                mainActivity.pendingCardId = null
                openProfileId.value = null
                profileOverCard.value = false
                openCardId.value = cardId
            }
            // Push / universal-link → open that designer's profile modal (same path as tapping @designer).
            val profileId = mainActivity.pendingProfileId
            val profileSlug = mainActivity.pendingProfileSlug
            // An id takes precedence over the slug, and a blank slug is ignored. The pending
            // fields are cleared before the lookup, so a rerun of this effect does not resolve the
            // slug again; the lookup runs in the body's scope, so that rerun does not cancel it.
            if (profileId != null || !profileSlug.isNullOrBlank()) {
                mainActivity.pendingProfileId = null
                mainActivity.pendingProfileSlug = null
                openCardId.value = null
                openDesigner.value = false
                profileOverCard.value = false
                // If the lookup fails or finds no user (id 0), this becomes null and no profile opens.
                if (profileId != null) openProfileId.value = profileId
                else scope.launch {
                    // Ids of 0 or less count as not found, like a failed request. Example: a slug
                    // that resolves to user 0 leaves openProfileId null.
                    openProfileId.value = runCatching { app.api.profileBySlug(profileSlug ?: "").data?.userId }
                        .getOrNull()?.takeIf { it > 0L }
                }
            }
        }
        // Chat notification tap → open that conversation.
        LaunchedEffect(mainActivity.pendingChat, loggedIn.value) {
            // Read before the login check, so a tap that arrives while logged out stays pending
            // until login.
            val chat = mainActivity.pendingChat ?: return@LaunchedEffect
            if (!loggedIn.value) return@LaunchedEffect
            mainActivity.pendingChat = null
            openDesigner.value = false; openCard.value = null; openCardId.value = null
            openProfileId.value = null; profileOverCard.value = false; accountRoute.value = null
            // Same result as startChat but without a server call, because the notification already
            // carries the conversation.
            tab.intValue = 4; openChat.value = chat
        }
        // Track the conversation while a chat is open.
        val conversation = openChat.value
        LaunchedEffect(conversation?.id, loggedIn.value) {
            // With no chat open the id goes back to 0, so that chat's notifications show again.
            val convId = openChat.value?.id
            // No chat open: the id goes back to 0 even when logged out.
            if (convId == null) { app.openConversationId = 0L; return@LaunchedEffect }
            if (!loggedIn.value) return@LaunchedEffect
            app.openConversationId = convId
            // Runs each time a chat opens or changes while logged in, after the app records which
            // conversation is open.
            ChatService.reset(mainActivity)
        }

        // An overlay is open when Back has something to pop before it leaves the tab.
        val overlayOpen = showTerms.value || mainActivity.sharePickerRequested || mainActivity.incomingShare != null ||
            openInbox.value || openDesigner.value || openProfileId.value != null || openCardId.value != null ||
            openChat.value != null || accountRoute.value != null
        // The dock handler receives every state it may change. The dock calls it with the slot
        // index, not the tab index.
        val onDock = DockSelectCallback(
            scope, app, needsTerms, pendingTermsAction, termsMessage, forceTerms, showTerms, designerCardId,
            openDesigner, tab, accountRoute, openChat, openInbox, openCard, openCardId, openProfileId, profileOverCard,
        )
        // Read in composition because LocalContext cannot be read inside the click callback that
        // uses it.
        val headerContext = LocalContext.current
        // The account pages, on tab 5 or over another tab; only over another tab may the dashboard close them.
        val accountArea: @Composable (Boolean) -> Unit = { overTab ->
            when (accountRoute.value ?: AccountRoute.Dashboard) {
                // A null route also shows the dashboard, so tab 5 with no route opens on it. Only
                // the overTab copy gets a close action.
                AccountRoute.Dashboard -> AccountDashboard(
                    app.api,
                    AccountRouteAction(
                        supportTicketId, scope, app, needsTerms, pendingTermsAction, termsMessage, forceTerms, showTerms,
                        designerCardId, openDesigner, tab, accountRoute,
                    ),
                    if (overTab) ClearAccountRouteAction(accountRoute) else null,
                    LogoutLambda(
                        app, mainActivity, loggedIn, tab, openChat, openInbox, inboxUnread, openCard, openCardId,
                        openProfileId, openDesigner, accountRoute, profileOverCard,
                    ),
                    RequireDesignerTermsLambda(
                        scope, app, needsTerms, pendingTermsAction, termsMessage, forceTerms, showTerms, designerCardId,
                        openDesigner, tab, accountRoute,
                    ),
                    OpenInboxLambda(openInbox),
                    OpenTermsAction(app, pendingTermsAction, termsMessage, forceTerms, showTerms, needsTerms),
                )
                // The profile page gets its own logout action, built from the same states as the
                // dashboard's.
                AccountRoute.Account -> ProfileScreen(
                    app.api, app.session,
                    LogoutAction(
                        app, mainActivity, loggedIn, tab, openChat, openInbox, inboxUnread, openCard, openCardId,
                        openProfileId, openDesigner, accountRoute, profileOverCard,
                    ),
                    NavigateToAppearance(accountRoute),
                )
                // Editing the profile needs the terms gate, which is passed in as a separate
                // action.
                AccountRoute.EditProfile -> EditProfileScreen(
                    app.api, AccountDashboardAction44(accountRoute),
                    RequireProfileTerms(app, pendingTermsAction, termsMessage, forceTerms, showTerms, needsTerms),
                )
                // Cards opened here go to the same card modal that the feed uses.
                AccountRoute.MyCards -> MyCardsScreen(
                    app.api, AccountDashboardAction45(accountRoute),
                    OpenMyCard(app, openCard, openCardId, profileOverCard),
                    RequireCardTerms(
                        scope, app, needsTerms, pendingTermsAction, termsMessage, forceTerms, showTerms, designerCardId,
                        openDesigner, tab, accountRoute,
                    ),
                    RequireDesignerTermsLambda(
                        scope, app, needsTerms, pendingTermsAction, termsMessage, forceTerms, showTerms, designerCardId,
                        openDesigner, tab, accountRoute,
                    ),
                )
                AccountRoute.Wallet -> WalletScreen(app.api, AccountDashboardAction47(accountRoute))
                AccountRoute.Verification -> VerificationScreen(app.api, AccountDashboardAction48(accountRoute))
                // The ticket id is shared with the inbox, which can open a specific ticket. 0
                // opens the list.
                AccountRoute.Support -> SupportScreen(app.api, supportTicketId, SupportTicketResetAction46(supportTicketId, accountRoute))
                AccountRoute.Referral -> ReferralScreen(app.api, NavigateToDashboard(accountRoute))
                AccountRoute.Feedback -> FeedbackScreen(app.api, NavigateToDashboardOnSave(accountRoute))
                AccountRoute.Followers -> FollowListScreen(
                    app.api, app.session.userId, following = false, AccountDashboardAction54(accountRoute),
                    OpenProfileAction57(openProfileId, profileOverCard),
                )
                AccountRoute.Following -> FollowListScreen(
                    app.api, app.session.userId, following = true, NavigateToDashboardOnTab(accountRoute),
                    OpenProfileIdAction62(openProfileId),
                )
                AccountRoute.LikedFeed -> AccountFeedScreen(
                    app.api, following = false, AccountDashboardAction50(accountRoute),
                    OpenCardAction51(openCard, openCardId, profileOverCard),
                )
                AccountRoute.FollowingFeed -> AccountFeedScreen(
                    app.api, following = true, AccountDashboardAction52(accountRoute),
                    OpenCardAction53(openCard, openCardId, profileOverCard),
                )
                AccountRoute.Appearance -> AppearanceScreen(NavigateToDashboardOnBack(accountRoute))
                AccountRoute.About -> AboutScreen(ShowAccountDashboardLambda(accountRoute))
                // Reached from the account area, so this copy of the terms screen can always be
                // dismissed, unlike the gate modal below.
                AccountRoute.SiteTerms -> TermsAgreementScreen(
                    app.api, canDismiss = true, onAccepted = ClearNeedsTermsAction49(app, needsTerms, accountRoute),
                    onDismiss = NavigateToDashboardOnCancel(accountRoute),
                )
            }
        }

        // Everything below is drawn in one column inside the system bars, with the connection
        // banner on top.
        ChromicBackground {
            Column(Modifier.fillMaxSize().systemBarsPadding()) {
                AppConnectionBanner()
                Box(Modifier.weight(1f).fillMaxWidth()) {
                    // Logged out: only the share hint and the login form show, with no header,
                    // dock or overlays.
                    if (!loggedIn.value) Column(Modifier.fillMaxSize()) {
                        // A share that arrived before login waits; its hint shows above the login form.
                        shareMessage.value?.let { Text(it, color = chroma.accent, modifier = Modifier.fillMaxWidth().padding(12.dp)) }
                        // The terms flag is copied from the session in the same callback that sets
                        // loggedIn, so the login effect reads the fresh value when it runs.
                        LoginScreen(app.api, app.session) {
                            needsTerms.value = app.session.needsTerms
                            loggedIn.value = true
                        }
                    } else {
                        // Registered only while logged in. It receives overlayOpen and the current
                        // tab together with every overlay state.
                        BackHandler(onBack = OverlayBackAction(
                            overlayOpen, mainActivity, mainActivity, showTerms, forceTerms, pendingTermsAction, termsMessage,
                            shareSending, shareError, openInbox, openDesigner, designerCardId, openProfileId, openCardId,
                            profileOverCard, openCard, openChat, accountRoute, tab,
                        ))
                        Column(Modifier.fillMaxSize()) {
                            // Header: logo, the site button (busy while the signed link is fetched) and the inbox bell.
                            Row(
                                Modifier.fillMaxWidth().background(chroma.header).padding(horizontal = 12.dp, vertical = 4.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // The logo is decorative, so it has no content description.
                                Image(painterResource(R.drawable.alrarel_logo), contentDescription = null, modifier = Modifier.height(32.dp))
                                Spacer(Modifier.weight(1f))
                                // Disabled while openingSite is true, so repeated taps do not
                                // start parallel fetches.
                                IconButton(
                                    onClick = OpenSiteAction(scope, headerContext, app, openingSite),
                                    enabled = !openingSite.value,
                                    modifier = Modifier.semantics { contentDescription = "باز کردن سایت" },
                                ) {
                                    if (openingSite.value) CircularProgressIndicator(Modifier.size(20.dp), color = chroma.accent, strokeWidth = 2.dp)
                                    else Icon(Icons.Filled.Language, contentDescription = null, tint = chroma.text)
                                }
                                // The bell opens the inbox overlay. Its badge shows only when the
                                // unread count is above 0.
                                IconButton(onClick = OpenInboxAction(openInbox), modifier = Modifier.semantics { contentDescription = "اعلان‌ها" }) {
                                    BadgedBox(badge = { if (inboxUnread.intValue > 0) Badge { Text("${inboxUnread.intValue}") } }) {
                                        Icon(Icons.Filled.Notifications, contentDescription = null, tint = chroma.text)
                                    }
                                }
                            }
                            // The tab content fills the space between the header and the dock.
                            // Overlays are drawn over all of it below.
                            Box(Modifier.weight(1f).fillMaxWidth()) {
                                when (tab.intValue) {
                                    // The feed, jobs, search and map tabs each pass their own
                                    // open-card callback into the same card modal state.
                                    0 -> FeedScreen(app.api, onOpenCard = OpenCardLambda(openCard, openCardId))
                                    1 -> JobsIndexScreen(app.api, onOpenCard = SelectListCardAction(openCard, openCardId, profileOverCard))
                                    2 -> SearchScreen(
                                        app.api, onOpenCard = OpenCardAction51(openCard, openCardId, profileOverCard),
                                        onOpenProfile = OpenProfileAction57(openProfileId, profileOverCard),
                                    )
                                    3 -> MapScreen(
                                        app.api, mapLat.value, mapLng.value,
                                        onOpenCard = OpenCardIdAction58(openCard, openCardId, profileOverCard),
                                        onOpenProfile = OpenProfileIdAction62(openProfileId),
                                    )
                                    // The chat tab shows the list until a conversation is chosen,
                                    // then that room.
                                    4 -> {
                                        val chat = openChat.value
                                        if (chat == null) {
                                            // The list reports the unread total into the shared
                                            // counter that the chat dock slot shows.
                                            ChatListScreen(app.api, onOpen = OpenChatCallback(openChat), onUnreadTotal = { chatUnread.intValue = it })
                                        } else key(chat.id) {
                                            ChatRoomScreen(
                                                app.api, app.chatSocket, chat,
                                                onBack = CloseChatAction55(openChat),
                                                onDeleted = CloseChatAction56(openChat),
                                                onOpenCard = OpenCardIdAction58(openCard, openCardId, profileOverCard),
                                                onOpenProfile = OpenProfileIdAction62(openProfileId),
                                            )
                                        }
                                    }
                                    // On its own tab the account area gets no close action, so the
                                    // dashboard cannot close it.
                                    5 -> accountArea(false)
                                }
                            }
                            // Dock: slot 3 opens the designer through the terms gate; the chat slot shows unread chats.
                            Row(Modifier.fillMaxWidth().background(chroma.header).padding(vertical = 4.dp)) {
                                // One column per dock slot, seven in all. The tap passes the slot
                                // index i to onDock.
                                dockLabels.forEachIndexed { i, label ->
                                    val color = if (tabToDock(tab.intValue) == i) dockColors[i] else chroma.dockIdle
                                    Column(
                                        Modifier.weight(1f).clickable { onDock(i) }.padding(vertical = 4.dp),
                                        horizontalAlignment = Alignment.CenterHorizontally,
                                    ) {
                                        // Only slot 5, the chat slot, has a badge, and only while
                                        // chatUnread is above 0.
                                        BadgedBox(badge = { if (i == 5 && chatUnread.intValue > 0) Badge { Text("${chatUnread.intValue}") } }) {
                                            Icon(dockIcons[i], contentDescription = null, tint = color)
                                        }
                                        Text(label, color = color, fontSize = 11.sp)
                                    }
                                }
                            }
                        }
                        // Overlays, bottom to top.
                        if (accountRoute.value != null && tab.intValue != 5) ChromicBackground { accountArea(true) }
                        // profileOverCard puts the profile modal above the card modal, otherwise below it.
                        openProfileId.value?.let { profileId ->
                            if (!profileOverCard.value) BusinessProfileScreen(
                                app.api, profileId, viewer, ClearProfileAction(openProfileId, profileOverCard),
                                onOpenCard = OpenCardFromProfileAction59(openProfileId, profileOverCard, openCard, openCardId),
                                onChat = StartChatByIdAction(
                                    scope, app, openDesigner, openCard, openCardId, openProfileId, profileOverCard, accountRoute, tab, openChat,
                                ),
                                onShowOnMap = ShowOnAppMapAction(
                                    openDesigner, openCard, openCardId, openProfileId, profileOverCard, accountRoute, openChat, mapLat, mapLng, tab,
                                ),
                            )
                        }
                        // The card modal is drawn after the lower profile, so it covers a profile
                        // that was opened first.
                        openCardId.value?.let { cardId ->
                            CardDetailScreen(
                                app.api, cardId, openCard.value, viewer, ClearOpenCardAction(openCard, openCardId, profileOverCard),
                                onOpenProfile = OpenProfileAndMarkCardAction(openProfileId, profileOverCard),
                                onChat = StartChatAction(
                                    scope, app, openDesigner, openCard, openCardId, openProfileId, profileOverCard, accountRoute, tab, openChat,
                                ),
                                onShowOnMap = ShowOnAppMapFromCardAction(
                                    openDesigner, openCard, openCardId, openProfileId, profileOverCard, accountRoute, openChat, mapLat, mapLng, tab,
                                ),
                            )
                        }
                        // The profile opened from a card is drawn after the card modal, so it sits
                        // above it. Back closes it first.
                        openProfileId.value?.let { profileId ->
                            if (profileOverCard.value) BusinessProfileScreen(
                                app.api, profileId, viewer, ClearProfileAction(openProfileId, profileOverCard),
                                onOpenCard = OpenCardFromProfileAction60(openProfileId, profileOverCard, openCard, openCardId),
                                onChat = StartChatLambda(
                                    scope, app, openDesigner, openCard, openCardId, openProfileId, profileOverCard, accountRoute, tab, openChat,
                                ),
                                onShowOnMap = ShowOnAppMapLambda(
                                    openDesigner, openCard, openCardId, openProfileId, profileOverCard, accountRoute, openChat, mapLat, mapLng, tab,
                                ),
                            )
                        }
                        // The full-screen viewer exists only while a card or profile modal could
                        // fill it, and it is drawn above both.
                        if (openProfileId.value != null || openCardId.value != null) ImageViewerHost(viewer)
                        // The designer covers the card and profile layers, which matches
                        // popOverlay closing it before them.
                        if (openDesigner.value) ChromicBackground {
                            DesignerScreen(
                                app.session, designerCardId.longValue, CloseDesignerAction(openDesigner, designerCardId),
                                DesignerTermsAction(designerCardId, app, pendingTermsAction, termsMessage, forceTerms, showTerms, needsTerms),
                            )
                        }
                        // The inbox is drawn above the designer and gets one callback per kind of
                        // target it can open.
                        if (openInbox.value) {
                            InboxScreen(
                                app.api, CloseInboxCallback(openInbox),
                                SelectCardCallback(openInbox, openProfileId, profileOverCard, openCard, openCardId),
                                SelectProfileAction(openInbox, openProfileId, openCardId, profileOverCard),
                                OpenChatAction(openInbox, tab, openChat),
                                TermsUpdatedAction(openInbox, termsMessage, forceTerms, showTerms),
                                OpenSupportTicketAction(openInbox, supportTicketId, accountRoute),
                                OpenWalletAction(openInbox, accountRoute),
                                OpenVerificationAction(openInbox, accountRoute),
                                OpenSupportAction(openInbox, supportTicketId, accountRoute),
                                InboxUnreadAction(inboxUnread),
                            )
                        }
                        // The share picker shows for a requested share or a share already read,
                        // and it lists conversations in picker mode.
                        if (mainActivity.sharePickerRequested || mainActivity.incomingShare != null) {
                            ChromicBackground {
                                ChatListScreen(
                                    app.api,
                                    pickerMode = true,
                                    sharePreview = mainActivity.incomingShare?.preview ?: if (mainActivity.sharePreparing) "در حال آماده‌سازی..." else null,
                                    sending = shareSending.value,
                                    error = shareError.value,
                                    onShare = ShareToConversations(
                                        mainActivity, scope, shareSending, shareError, app, openInbox, openDesigner, openCard, openCardId,
                                        openProfileId, profileOverCard, accountRoute, tab, openChat,
                                    ),
                                    onDismiss = ShareCleanupAction6(mainActivity, shareSending, shareError),
                                )
                            }
                        }
                        // The terms modal comes last so it draws above every other overlay, which
                        // matches popOverlay checking it first. It can only be dismissed when not
                        // forced.
                        if (showTerms.value) {
                            TermsAgreementScreen(
                                app.api, termsMessage.value, canDismiss = !forceTerms.value,
                                onAccepted = AcceptTermsAction(
                                    app, needsTerms, showTerms, forceTerms, pendingTermsAction, termsMessage, designerCardId,
                                    openDesigner, tab, accountRoute,
                                ),
                                onDismiss = DismissTermsIfNotForced(forceTerms, showTerms, pendingTermsAction, termsMessage),
                            )
                        }
                    }
                }
            }
        } // ChromicBackground
    }
}
