package com.alrarel.app

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Map
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Style
import androidx.compose.material.icons.filled.Work
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.graphics.Color
import androidx.core.content.ContextCompat
import com.alrarel.app.data.Card
import com.alrarel.app.data.Conversation
import com.alrarel.app.ui.ChromicBackground
import com.alrarel.app.ui.screens.AccountRoute
import com.alrarel.app.ui.screens.LoginScreen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class MainActivityOnCreateContent(private val mainActivity: MainActivity, private val app: AlrarelApp) {
    // Dock slot 3 (designer) is not a tab: dock slots after it map one tab lower.
    private fun dockToTab(dock: Int) = if (dock > 3) dock - 1 else dock
    /**
     * Inverse of dockToTab: tab 3 maps to dock 4 and tab 5 to dock 6, so no tab ever lands on dock
     * slot 3.
     */
    private fun tabToDock(tab: Int) = if (tab >= 3) tab + 1 else tab

    private fun logout(app: AlrarelApp, activity: MainActivity, loggedIn: androidx.compose.runtime.MutableState<Boolean>, tab: androidx.compose.runtime.MutableIntState, openChat: androidx.compose.runtime.MutableState<com.alrarel.app.data.Conversation?>, showAccount: androidx.compose.runtime.MutableState<Boolean>, secondaryTab: androidx.compose.runtime.MutableIntState, openCard: androidx.compose.runtime.MutableState<com.alrarel.app.data.Card?>, openCardId: androidx.compose.runtime.MutableState<Long?>, openProfileId: androidx.compose.runtime.MutableState<Long?>, openDesigner: androidx.compose.runtime.MutableState<Boolean>, accountRoute: androidx.compose.runtime.MutableState<com.alrarel.app.ui.screens.AccountRoute?>, profileOverCard: androidx.compose.runtime.MutableState<Boolean>) {
        // The session and chat channels go first, so nothing from the old account reaches the UI
        // while its state is being reset.
        app.session.clear(); ChatService.stop(activity)
        app.chatSocket.disconnect(); app.onIncomingChat = null; app.openConversationId = 0L
        // Every overlay and route is cleared, so the next login starts on tab 0 with nothing from
        // the previous account still open.
        loggedIn.value = false; tab.intValue = 0; openChat.value = null; showAccount.value = false
        secondaryTab.intValue = 0; openCard.value = null; openCardId.value = null; openProfileId.value = null
        openDesigner.value = false; accountRoute.value = null; profileOverCard.value = false
    }

    // ---- Guidelines gate ----------------------------------------------------
    // Run a job that needs the guidelines accepted: re-check the gate with the
    // server, then queue it + open the modal if still required.
    private fun requireTerms(
        scope: CoroutineScope, app: AlrarelApp,
        needsTerms: androidx.compose.runtime.MutableState<Boolean>,
        pendingTermsAction: androidx.compose.runtime.MutableState<String?>,
        termsMessage: androidx.compose.runtime.MutableState<String?>,
        forceTerms: androidx.compose.runtime.MutableState<Boolean>,
        showTerms: androidx.compose.runtime.MutableState<Boolean>,
        designerCardId: androidx.compose.runtime.MutableLongState,
        openDesigner: androidx.compose.runtime.MutableState<Boolean>,
        tab: androidx.compose.runtime.MutableIntState,
        accountRoute: androidx.compose.runtime.MutableState<com.alrarel.app.ui.screens.AccountRoute?>,
        action: String, message: String,
    ) {
        scope.launch {
            // Any exception or a missing body turns into null, so a failed check never blocks the
            // action on its own.
            val t = runCatching { app.api.siteTerms().data }.getOrNull()
            // Unknown answers fall back to the stored flag.
            val need = when {
                t == null -> app.session.needsTerms
                // A disabled gate never requires acceptance, whatever needsAccept says.
                !t.enabled -> false
                t.needsAccept == true -> true
                t.needsAccept == false -> false
                else -> app.session.needsTerms
            }
            // The stored flag and the screen state are updated together, so later checks and the
            // next launch start from the same answer.
            app.session.needsTerms = need; needsTerms.value = need
            if (need) {
                openTermsFor(app, pendingTermsAction, termsMessage, forceTerms, showTerms,
                    needsTerms, action, message)
            } else {
                runTermsAction(designerCardId, openDesigner, tab, accountRoute, action)
            }
        }
    }

    // Show a specific place on the in-app map: open + recenter the Map screen.
    private fun showOnAppMap(
        openDesigner: androidx.compose.runtime.MutableState<Boolean>,
        openCard: androidx.compose.runtime.MutableState<com.alrarel.app.data.Card?>,
        openCardId: androidx.compose.runtime.MutableState<Long?>,
        openProfileId: androidx.compose.runtime.MutableState<Long?>,
        profileOverCard: androidx.compose.runtime.MutableState<Boolean>,
        accountRoute: androidx.compose.runtime.MutableState<com.alrarel.app.ui.screens.AccountRoute?>,
        openChat: androidx.compose.runtime.MutableState<com.alrarel.app.data.Conversation?>,
        mapLat: androidx.compose.runtime.MutableState<Double?>,
        mapLng: androidx.compose.runtime.MutableState<Double?>,
        tab: androidx.compose.runtime.MutableIntState,
        lat: Double, lng: Double,
    ) {
        openDesigner.value = false
        openCard.value = null; openCardId.value = null; openProfileId.value = null
        profileOverCard.value = false; accountRoute.value = null; openChat.value = null
        mapLat.value = lat; mapLng.value = lng
        // Tab 3 maps to dock 4 (the Map icon). The coordinates are set before the tab switch, so
        // the map has them on its first frame.
        tab.intValue = 3
    }

    // Open a 1:1 chat with a user.
    private fun startChat(
        scope: CoroutineScope, app: AlrarelApp,
        openDesigner: androidx.compose.runtime.MutableState<Boolean>,
        openCard: androidx.compose.runtime.MutableState<com.alrarel.app.data.Card?>,
        openCardId: androidx.compose.runtime.MutableState<Long?>,
        openProfileId: androidx.compose.runtime.MutableState<Long?>,
        profileOverCard: androidx.compose.runtime.MutableState<Boolean>,
        accountRoute: androidx.compose.runtime.MutableState<com.alrarel.app.ui.screens.AccountRoute?>,
        tab: androidx.compose.runtime.MutableIntState,
        openChat: androidx.compose.runtime.MutableState<com.alrarel.app.data.Conversation?>,
        userId: Long,
    ) {
        scope.launch {
            val d = runCatching {
                app.api.createConversation(mapOf("user_id" to userId)).data
            }.getOrNull() ?: return@launch
            openDesigner.value = false; openCard.value = null; openCardId.value = null
            openProfileId.value = null; profileOverCard.value = false; accountRoute.value = null
            // Tab 4 maps to dock 5, the Chat icon.
            tab.intValue = 4
            openChat.value = com.alrarel.app.data.Conversation(d.conversationId, d.otherUser)
        }
    }

    // Apply a gated action once the guidelines are accepted.
    private fun runTermsAction(
        designerCardId: androidx.compose.runtime.MutableLongState,
        openDesigner: androidx.compose.runtime.MutableState<Boolean>,
        tab: androidx.compose.runtime.MutableIntState,
        accountRoute: androidx.compose.runtime.MutableState<com.alrarel.app.ui.screens.AccountRoute?>,
        action: String,
    ) {
        when {
            action == "designer" -> { designerCardId.longValue = 0L; openDesigner.value = true }
            action.startsWith("card:") -> {
                // For example, "card:42" edits card 42. An id that does not parse becomes 0, which
                // opens the designer blank, as "designer" does.
                designerCardId.longValue = action.removePrefix("card:").toLongOrNull() ?: 0L
                openDesigner.value = true
            }
            // Tab 5 maps to dock 6, the Person icon. An unknown action does nothing.
            action == "editProfile" -> { tab.intValue = 5; accountRoute.value = com.alrarel.app.ui.screens.AccountRoute.EditProfile }
        }
    }

    // Pop the innermost visible overlay on Back. Order matches "topmost overlay first".
    private fun popOverlay(
        showTerms: androidx.compose.runtime.MutableState<Boolean>,
        forceTerms: androidx.compose.runtime.MutableState<Boolean>,
        pendingTermsAction: androidx.compose.runtime.MutableState<String?>,
        termsMessage: androidx.compose.runtime.MutableState<String?>,
        sharePickerOpen: androidx.compose.runtime.MutableState<Boolean>,
        shareMessage: androidx.compose.runtime.MutableState<String?>,
        showAccount: androidx.compose.runtime.MutableState<Boolean>,
        openDesigner: androidx.compose.runtime.MutableState<Boolean>,
        designerCardId: androidx.compose.runtime.MutableLongState,
        openProfileId: androidx.compose.runtime.MutableState<Long?>,
        openCardId: androidx.compose.runtime.MutableState<Long?>,
        profileOverCard: androidx.compose.runtime.MutableState<Boolean>,
        openCard: androidx.compose.runtime.MutableState<com.alrarel.app.data.Card?>,
        openChat: androidx.compose.runtime.MutableState<com.alrarel.app.data.Conversation?>,
        accountRoute: androidx.compose.runtime.MutableState<com.alrarel.app.ui.screens.AccountRoute?>,
    ) {
        when {
            // Required gate: the modal can't be dismissed — back minimizes the app,
            // never completing the gate.
            showTerms.value && forceTerms.value -> { mainActivity.moveTaskToBack(true) }
            // Back closes the guidelines modal and drops the pending gated action.
            showTerms.value -> { showTerms.value = false; pendingTermsAction.value = null; termsMessage.value = null }
            // While the share picker is open, back is swallowed; otherwise it cancels the pending share.
            mainActivity.sharePickerRequested || mainActivity.incomingShare != null -> {
                // All three share fields are cleared together, so the share branch no longer
                // matches on the next Back press.
                if (!sharePickerOpen.value) {
                    mainActivity.sharePickerRequested = false
                    mainActivity.incomingShare = null
                    mainActivity.sharePreparing = false
                    shareMessage.value = null
                }
            }
            showAccount.value -> { showAccount.value = false }
            openDesigner.value -> { openDesigner.value = false; designerCardId.longValue = 0L }
            // A profile opened from a card closes before the card. If the card sits above the
            // profile, the card closes first.
            openProfileId.value != null && (openCardId.value == null || profileOverCard.value) -> {
                openProfileId.value = null; profileOverCard.value = false
            }
            openCardId.value != null -> {
                // profileOverCard is reset too, so a profile left underneath is closed by the next
                // Back press.
                openCard.value = null; openCardId.value = null; profileOverCard.value = false
            }
            openChat.value != null -> { openChat.value = null }
            // A sub-route first goes back to Dashboard, and a second Back press leaves the account
            // screen.
            accountRoute.value != null && accountRoute.value != com.alrarel.app.ui.screens.AccountRoute.Dashboard -> {
                accountRoute.value = com.alrarel.app.ui.screens.AccountRoute.Dashboard
            }
            accountRoute.value != null -> { accountRoute.value = null }
        }
    }

    // Queue the action and open the guidelines modal.
    private fun openTermsFor(
        app: AlrarelApp,
        pendingTermsAction: androidx.compose.runtime.MutableState<String?>,
        termsMessage: androidx.compose.runtime.MutableState<String?>,
        forceTerms: androidx.compose.runtime.MutableState<Boolean>,
        showTerms: androidx.compose.runtime.MutableState<Boolean>,
        needsTerms: androidx.compose.runtime.MutableState<Boolean>,
        action: String, message: String,
    ) {
        // The action waits here and runs only after the user accepts.
        pendingTermsAction.value = action; termsMessage.value = message
        // Not forced: back / outside-tap just closes the modal so the user can read.
        forceTerms.value = false; showTerms.value = true
        app.session.needsTerms = true; needsTerms.value = true
    }

    @Composable
    fun Content() {
        val loggedIn = remember { mutableStateOf(app.session.isLoggedIn) }
        val tab = remember { mutableIntStateOf(0) }
        val openChat = remember { mutableStateOf<Conversation?>(null) }
        val openCard = remember { mutableStateOf<Card?>(null) }
        val openCardId = remember { mutableStateOf<Long?>(null) }
        val openProfileId = remember { mutableStateOf<Long?>(null) }
        val openDesigner = remember { mutableStateOf(false) }
        // 0 means the designer opens without a card, the same value runTermsAction uses.
        val designerCardId = remember { mutableLongStateOf(0L) }
        val profileOverCard = remember { mutableStateOf(false) } // profile opened on top of a card modal
        val accountRoute = remember { mutableStateOf<AccountRoute?>(null) }
        val chatCardId = remember { mutableLongStateOf(0L) }
        val needsTerms = remember { mutableStateOf(app.session.needsTerms) }
        val showTerms = remember { mutableStateOf(false) }
        // `forceTerms`: back-press leaves the app instead of closing the terms modal.
        val forceTerms = remember { mutableStateOf(false) }
        val termsMessage = remember { mutableStateOf<String?>(null) }
        val pendingTermsAction = remember { mutableStateOf<String?>(null) }
        val mapLat = remember { mutableStateOf<Double?>(null) }
        val mapLng = remember { mutableStateOf<Double?>(null) }
        val unreadChats = remember { mutableIntStateOf(0) }
        val secondaryTab = remember { mutableIntStateOf(0) }
        val showAccount = remember { mutableStateOf(false) }
        val sharePickerOpen = remember { mutableStateOf(false) }
        val shareMessage = remember { mutableStateOf<String?>(null) }
        val showFilter = remember { mutableStateOf(false) }
        val scope = rememberCoroutineScope()

        // Notification permission (Android 13+); the app proceeds regardless of the answer.
        val notifyPermission = rememberLauncherForActivityResult(
            ActivityResultContracts.RequestPermission(),
        ) { }
        // These three lists are indexed by dock slot and must keep the same length and order. Slot
        // 3 is the designer, which is not a tab.
        val dockLabels = listOf("لیست", "مشاغل", "جستجو", "طراحی", "نقشه", "چت", "من")
        val dockIcons = listOf(
            Icons.Filled.Home, Icons.Filled.Work, Icons.Filled.Search, Icons.Filled.Style,
            Icons.Filled.Map, Icons.AutoMirrored.Filled.Chat, Icons.Filled.Person,
        )
        val dockColors = listOf(
            Color(0xFF6366F1), Color(0xFF8B5CF6), Color(0xFF0EA5E9), Color(0xFFF97316),
            Color(0xFF10B981), Color(0xFF2563EB), Color(0xFFEC4899),
        )
        // This is keyed on loggedIn, so it runs again on every login and does nothing after
        // logout.
        LaunchedEffect(loggedIn.value) {
            if (!loggedIn.value) return@LaunchedEffect
            ChatService.start(mainActivity)
            // POST_NOTIFICATIONS is only a runtime permission from API 33, so older versions skip
            // the request.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                ContextCompat.checkSelfPermission(mainActivity, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED
            ) notifyPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
            // On login with the gate still open, the modal is forced and no action is queued. Back
            // then sends the app to the background instead.
            if (needsTerms.value) {
                pendingTermsAction.value = null; termsMessage.value = null
                forceTerms.value = true; showTerms.value = true
            }
        }
        LaunchedEffect(loggedIn.value) {
            // The secondary tab resets on logout, so the next account does not inherit it.
            if (!loggedIn.value) secondaryTab.intValue = 0
        }
        LaunchedEffect(mainActivity.pendingShareIntent, loggedIn.value) {
            if (mainActivity.pendingShareIntent == null) return@LaunchedEffect
            // The share stays pending. This effect runs again when loggedIn changes, which clears
            // the message after login.
            if (!loggedIn.value) {
                shareMessage.value = "برای ارسال ابتدا وارد حساب کاربری شوید"
                return@LaunchedEffect
            }
            shareMessage.value = null
        }
        LaunchedEffect(loggedIn.value) {
            if (loggedIn.value && mainActivity.incomingShare != null) shareMessage.value = null
        }
        // OS deep links and notification taps → inbox, card modal or profile modal.
        LaunchedEffect(mainActivity.pendingInbox, mainActivity.pendingCardId, mainActivity.pendingProfileId, mainActivity.pendingProfileSlug, loggedIn.value) {
            // Pending targets are left untouched until login. loggedIn is a key, so the effect
            // runs again after login and uses them then.
            if (!loggedIn.value) return@LaunchedEffect
            if (mainActivity.pendingInbox) {
                mainActivity.pendingInbox = false
                openDesigner.value = false; showAccount.value = false; accountRoute.value = null
                openCard.value = null; openCardId.value = null; openProfileId.value = null
                profileOverCard.value = false; openChat.value = null
            }
            // Push / universal-link → open that card in one overlay
            // (same feed-screen modal as tapping a post).
            val cardId = mainActivity.pendingCardId
            // The profile is cleared so the card modal shows on top and not beneath a profile.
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
            // slug again.
            if (profileId != null || !profileSlug.isNullOrBlank()) {
                mainActivity.pendingProfileId = null
                mainActivity.pendingProfileSlug = null
                // When a card and a profile arrive together, the profile wins because the card id
                // set above is cleared here.
                openCardId.value = null
                openDesigner.value = false
                profileOverCard.value = false
                // If the lookup fails or finds no user (id 0), this becomes null and no profile opens.
                openProfileId.value = profileId
                    ?: runCatching { app.api.profileBySlug(profileSlug ?: "").data?.userId }
                        .getOrNull()?.takeIf { it > 0L }
            }
        }
        // Chat notification tap → open that conversation.
        LaunchedEffect(mainActivity.pendingChat, loggedIn.value) {
            // While logged out the chat stays pending and opens after login, when this effect runs
            // again.
            val c = mainActivity.pendingChat ?: return@LaunchedEffect
            if (!loggedIn.value) return@LaunchedEffect
            mainActivity.pendingChat = null
            openDesigner.value = false; openCard.value = null; openCardId.value = null
            openProfileId.value = null; profileOverCard.value = false; accountRoute.value = null
            tab.intValue = 4; openChat.value = c
        }
        // Track the conversation while a chat is open.
        val conversation = openChat.value
        // This runs again when the conversation id changes or on login, not when the same
        // conversation object is replaced.
        LaunchedEffect(conversation?.id, loggedIn.value) {
            val convId = openChat.value?.id ?: return@LaunchedEffect
            if (!loggedIn.value) return@LaunchedEffect
            // While a conversation is open, openConversationId holds its id.
            app.openConversationId = convId
            ChatService.reset(mainActivity)
        }

        ChromicBackground {
            if (!loggedIn.value) {
                LoginScreen(app.api, app.session) {
                    needsTerms.value = app.session.needsTerms
                    loggedIn.value = true
                }
            }
        } // ChromicBackground
    }
}
