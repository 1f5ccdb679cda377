/*
 * Shows a paged list of notifications, keeps page one in a local cache, and routes each tapped row
 * to a destination chosen from its object type, type and URL. InboxScreen keeps all list state in
 * remembered holders (items, offset, loading, ended, unread, error, openNotice). It passes those
 * same holders into load and openItem, which change them in place so the screen recomposes. load
 * replaces the list when reset is true and appends when it is false. openItem marks a row read and
 * asks inboxDestination, whose ordered checks pick the callback to call. While openNotice is set,
 * the screen renders AnnouncementReader instead of the list.
 */
package com.alrarel.app.ui.screens

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.filled.Campaign
import androidx.compose.material.icons.filled.Comment
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.PersonRemove
import androidx.compose.material.icons.filled.ThumbDown
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.alrarel.app.alrarelApp
import com.alrarel.app.data.AlrarelApi
import com.alrarel.app.data.InboxData
import com.alrarel.app.data.InboxItem
import com.alrarel.app.data.apiMessage
import com.alrarel.app.ui.LinkifiedText
import com.alrarel.app.ui.ScreenHeader
import com.alrarel.app.ui.theme.chroma
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Page size sent to api.notifications. It also decides when paging ends: a page shorter than 15
 * sets ended, so 15 rows followed by 7 leaves offset at 22 with no more loading.
 */
private const val INBOX_PAGE = 15

/**
 * «اعلان‌ها» (inbox): a list of notifications (unread rows highlighted) with
 * «خواندن همه» and load-more. Tapping a row marks it read and opens its
 * target — card / profile / conversation / ticket / terms / verification /
 * wallet / support — or an in-app reader for announcements. The first page is
 * cached for offline use; load-more needs the network.
 */
@Composable
fun InboxScreen(
    api: AlrarelApi,
    onBack: () -> Unit,
    onOpenCard: (Long) -> Unit,
    onOpenProfile: (Long) -> Unit,
    onOpenConversation: (Long) -> Unit,
    onOpenTerms: () -> Unit = {},
    onOpenTicket: (Long) -> Unit = {},
    onOpenWallet: () -> Unit = {},
    onOpenVerification: () -> Unit = {},
    onOpenSupport: () -> Unit = {},
    /** Receives the current unread count whenever it changes. */
    onUnread: (Int) -> Unit = {}
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val items = remember { mutableStateOf<List<InboxItem>>(emptyList()) }
    val offset = remember { mutableIntStateOf(0) }
    val loading = remember { mutableStateOf(false) }
    val ended = remember { mutableStateOf(false) }
    val unread = remember { mutableIntStateOf(0) }
    val error = remember { mutableStateOf<String?>(null) }
    val openNotice = remember { mutableStateOf<InboxItem?>(null) }

    // System back leaves the screen only while no announcement is open; while one is open,
    // AnnouncementReader's own handler closes it instead.
    BackHandler(enabled = openNotice.value == null, onBack = onBack)
    // Keyed on Unit, so the first fetch runs once when the screen enters composition, with
    // reset=true: cached page one is shown first and then replaced by the network page.
    LaunchedEffect(Unit) { load(context, true, onUnread, api, loading, ended, items, unread, error, offset) }

    // Returning early swaps the whole screen for the reader. The remembered list state stays in
    // place, so clearing openNotice brings back the same rows.
    openNotice.value?.let { notice ->
        AnnouncementReader(item = notice, onBack = { openNotice.value = null })
        return
    }

    Column(
        Modifier
            .fillMaxSize()
            .background(chroma.page)
    ) {
        ScreenHeader("اعلان‌ها", onBack)

        // Toolbar — unread count + «خواندن همه».
        Row(
            Modifier
                .fillMaxWidth()
                .background(chroma.surface)
                .padding(horizontal = 16.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Any count of zero or below shows the all-read label.
            Text(
                if (unread.intValue > 0) "${unread.intValue} خوانده‌نشده" else "همه خوانده شده",
                color = chroma.muted, fontSize = 13.sp
            )
            if (unread.intValue > 0) {
                Text(
                    "خواندن همه",
                    color = chroma.accent, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.clickable {
                        // Runs in the screen's composition scope, so the work is cancelled if the
                        // screen leaves composition.
                        scope.launch { MarkAllReadAction(onUnread, api, unread, items)() }
                    }
                )
            }
        }

        // Read once so the key lambda, the item count and each item's content all use the same
        // list, even if items.value changes mid-frame.
        val currentItems = items.value
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            content = {
                items(currentItems.size, key = { InboxItemId(currentItems[it]) }) { index ->
                    InboxItemContent(
                        currentItems, scope, onOpenCard, onOpenProfile, onOpenConversation, onOpenTerms, onOpenTicket,
                        onOpenWallet, onOpenVerification, onOpenSupport, api, onUnread, unread, items, openNotice, index,
                    )
                }
                if (loading.value) item { CircularProgressIndicator() }
                if (!loading.value && !ended.value && items.value.isNotEmpty()) {
                    // Load-more appears only when idle, not ended and already showing rows; an
                    // empty list shows the hint below instead.
                    item { with(MoreButtonItem(scope, context, onUnread, api, loading, ended, items, unread, error, offset)) { invoke() } }
                }
                if (!loading.value && items.value.isEmpty()) {
                    // Shown when idle with no rows. It receives the error holder, which load fills
                    // only when neither the network nor the cache gave any rows.
                    item { with(EmptyHintItem(error)) { invoke() } }
                }
            }
        )
    }
}

internal suspend fun load(
    context: Context, reset: Boolean, onUnread: (Int) -> Unit, api: AlrarelApi,
    loading: MutableState<Boolean>, ended: MutableState<Boolean>, items: MutableState<List<InboxItem>>,
    unread: MutableIntState, error: MutableState<String?>, offset: MutableIntState,
) {
    // A reset always proceeds, even during another load; a plain load-more is dropped while
    // loading or after the last page.
    if (reset || (!loading.value && !ended.value)) {
        val store = context.alrarelApp.store
        // Paints the cached page only when the list is still empty, so cached rows never overwrite
        // rows already shown.
        if (reset) {
            store.readInbox()?.let {
                if (items.value.isEmpty()) {
                    items.value = it.items
                    unread.intValue = it.unread
                    onUnread(it.unread)
                }
            }
        }
        // Setting loading before the request makes later non-reset calls fail the gate until this
        // call finishes.
        loading.value = true; error.value = null
        // A reset starts again from 0; otherwise paging continues from the stored offset.
        val from = if (reset) 0 else offset.intValue
        try {
            val data = api.notifications(from, INBOX_PAGE).data
            val page = data?.items.orEmpty()
            // A reset replaces the list; a load-more appends its page to the current rows.
            items.value = if (reset) page else items.value + page
            // Offset grows by the rows actually returned, e.g. from 15 with 7 returned it becomes
            // 22.
            offset.intValue = from + page.size
            // A null or empty response counts as a short page, so it also ends paging.
            ended.value = page.size < INBOX_PAGE
            // When the response has no data, the previous unread count is kept and reported again.
            unread.intValue = data?.unread ?: unread.intValue
            onUnread(unread.intValue)
            if (reset) {
                // Persist only page one; load-more pages stay out of the cache.
                store.writeInbox(data ?: InboxData(items = items.value, unread = unread.intValue))
            }
        } catch (e: Exception) {
            // A failure changes state only when nothing is shown. A failed load-more keeps the
            // existing rows and sets no error.
            if (items.value.isEmpty()) {
                val cached = store.readInbox()
                if (cached != null) {
                    items.value = cached.items
                    unread.intValue = cached.unread
                    onUnread(cached.unread)
                    error.value = null
                } else {
                    // Used only when there is no cache either; apiMessage is given a no-connection
                    // fallback text.
                    error.value = e.apiMessage("اتصال اینترنت برقرار نیست. اینترنت گوشی را روشن کنید و دوباره تلاش کنید.")
                }
            }
        } finally {
            // Clearing loading in finally, even after a failure, lets the gate and the load-more
            // button work again.
            loading.value = false
        }
    }
}

/**
 * Handles a tapped row. The mark-read request is launched and navigation then happens at once,
 * without waiting for the request to finish.
 */
internal fun openItem(
    scope: CoroutineScope,
    onOpenCard: (Long) -> Unit, onOpenProfile: (Long) -> Unit, onOpenConversation: (Long) -> Unit, onOpenTerms: () -> Unit,
    onOpenTicket: (Long) -> Unit, onOpenWallet: () -> Unit, onOpenVerification: () -> Unit, onOpenSupport: () -> Unit,
    api: AlrarelApi, onUnread: (Int) -> Unit, unread: MutableIntState, items: MutableState<List<InboxItem>>,
    openNotice: MutableState<InboxItem?>, item: InboxItem,
) {
    // Mark read locally + remotely (best effort).
    scope.launch {
        // Request failures are ignored. On success the server's count wins; without one, the count
        // drops by one and stops at 0.
        runCatching { api.markNotificationRead(item.id) }
            .onSuccess { env ->
                unread.intValue = env.data?.unread ?: (unread.intValue - 1).coerceAtLeast(0)
                onUnread(unread.intValue)
            }
        // The row turns read locally after the request returns, whether it succeeded or failed.
        items.value = items.value.map { if (it.id == item.id) it.copy(isRead = true) else it }
    }
    // If resolving the destination throws, it falls back to None, so the tap only marks the row
    // read.
    when (val go = runCatching { inboxDestination(item) }.getOrDefault(InboxGo.None)) {
        is InboxGo.Card -> onOpenCard(go.id)
        is InboxGo.Profile -> onOpenProfile(go.id)
        is InboxGo.Chat -> onOpenConversation(go.id)
        InboxGo.Terms -> onOpenTerms()
        is InboxGo.Ticket -> onOpenTicket(go.id)
        InboxGo.Wallet -> onOpenWallet()
        InboxGo.Verification -> onOpenVerification()
        InboxGo.Support -> onOpenSupport()
        // Setting openNotice makes InboxScreen render the reader on its next composition.
        InboxGo.Notice -> openNotice.value = item
        InboxGo.None -> Unit
    }
}

/**
 * Unread rows get a different background and a bold title; clicks go to the onClick passed in.
 */
@Composable
internal fun InboxRow(item: InboxItem, onClick: () -> Unit) {
    val rowShape = RoundedCornerShape(14.dp)
    Row(
        Modifier
            .fillMaxWidth()
            .clip(rowShape)
            .background(if (item.isRead) chroma.surface else chroma.unreadBg)
            .clickable(onClick = onClick)
            .padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Circular badge holding the icon that inboxIcon picks from the row's type.
        Box(
            Modifier
                .size(40.dp)
                .clip(CircleShape)
                .background(chroma.detail),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                imageVector = inboxIcon(item.type),
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = chroma.accent
            )
        }
        Column(Modifier.weight(1f)) {
            // A null or blank title falls back to a generic label.
            Text(
                text = item.title.orEmpty().ifBlank { "اعلان" },
                color = chroma.text,
                fontSize = 14.sp,
                fontWeight = if (item.isRead) FontWeight.Medium else FontWeight.Bold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2
            )
            // Announcement-style rows hide their message here; the full text is shown in the
            // reader instead.
            if (!item.message.isNullOrBlank() && !isInboxNotice(item)) {
                Text(
                    item.message.orEmpty(),
                    color = chroma.muted, fontSize = 12.sp,
                    overflow = TextOverflow.Ellipsis, maxLines = 3,
                    modifier = Modifier.padding(top = 2.dp)
                )
            }
            // The time line is drawn only when time is non-blank.
            if (!item.time.isNullOrBlank()) {
                Text(item.time.orEmpty(), color = Color(0xFF94A3B8), fontSize = 11.sp, modifier = Modifier.padding(top = 4.dp))
            }
        }
    }
}

/** Full-screen reader for an announcement. */
@Composable
private fun AnnouncementReader(item: InboxItem, onBack: () -> Unit) {
    // Registered after InboxScreen's handler, which is disabled while a notice is open, so back
    // only closes the reader.
    BackHandler(onBack = onBack)
    Column(
        Modifier
            .fillMaxSize()
            .background(chroma.page)
    ) {
        ScreenHeader(item.title.orEmpty().ifBlank { "اعلان" }, onBack)
        // Scrolls so long announcement text can be read in full.
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // A blank message shows a fixed fallback sentence instead of an empty page.
            LinkifiedText(text = item.message.orEmpty().ifBlank { "متنی برای این اعلان ثبت نشده است." }, color = chroma.text, linkColor = chroma.accent)
            if (!item.time.isNullOrBlank()) {
                Text(item.time.orEmpty(), color = Color(0xFF94A3B8), fontSize = 12.sp)
            }
        }
    }
}

/** Classification: system announcement (its message is not shown in the row). */
private fun isInboxNotice(item: InboxItem): Boolean {
    val ot = item.objectType.orEmpty()
    val t = item.type.orEmpty()
    // An "admin" type counts only when it lacks "message": "admin_message" is not a notice, but
    // "admin_warning" is.
    return ot == "announcement" || ot == "admin" || (t.startsWith("admin") && !t.contains("message"))
}

/** Classification: card-related notification that navigates to the card. */
private fun isInboxCard(item: InboxItem): Boolean {
    // Without a positive objectId a row is never a card row, whatever its type.
    if (item.objectId <= 0) return false
    val ot = item.objectType.orEmpty()
    val t = item.type.orEmpty()
    // e.g. type "like" with objectId 12 yields true; "card_" "feed_" and "report_" prefixes count
    // the same way.
    return ot == "card" || t == "like" || t == "dislike" || t.startsWith("card_") ||
        t.startsWith("feed_") || t.startsWith("report_")
}

/**
 * Resolves a row's destination from its objectType, type and the deep-link in
 * its URL.
 */
private fun inboxDestination(item: InboxItem): InboxGo {
    val ot = item.objectType.orEmpty()
    val t = item.type.orEmpty()
    val url = item.url.orEmpty()
    // Order matters: terms / tickets / verification are checked before the
    // plain announcement notice.
    return when {
        // Checked first, so a terms row goes to terms even if later rules would match it.
        ot == "terms" || t.contains("terms") || url.contains("vcardi_open_terms") -> InboxGo.Terms
        // A ticket object without a positive id falls through to the later rules.
        ot == "ticket" && item.objectId > 0 -> InboxGo.Ticket(item.objectId)
        ot == "verification" || t.startsWith("verification") -> InboxGo.Verification
        ot == "credits" || ot == "order" || t.contains("credit") || t.contains("referral") -> InboxGo.Wallet
        // "unblocked" also contains "blocked", so it is excluded here; e.g. "user_unblocked"
        // reaches the Notice branch below.
        ot == "support" || (t.contains("blocked") && !t.contains("unblocked")) -> InboxGo.Support
        // Announcements, unblocked notices and message reports open as
        // notices, before any link-based resolution.
        isInboxNotice(item) || t.contains("unblocked") || ot == "message_report" -> InboxGo.Notice
        // Card-related types/objects navigate to the card before any
        // URL-based resolution.
        isInboxCard(item) -> InboxGo.Card(item.objectId)
        // Profile and chat use objectId only when it is positive; otherwise the URL is tried.
        ot == "user" && item.objectId > 0 -> InboxGo.Profile(item.objectId)
        ot == "conversation" && item.objectId > 0 -> InboxGo.Chat(item.objectId)
        else -> {
            // Deep-link ids come from the URL only, never from the message text.
            val cardId = Regex("/card/(\\d+)").find(url)?.groupValues?.getOrNull(1)?.toLongOrNull()
                ?: Regex("vcardi_card=(\\d+)").find(url)?.groupValues?.getOrNull(1)?.toLongOrNull()
            // Each id is the first run of digits after its marker; toLongOrNull drops values too
            // large for a Long.
            val userId = Regex("vcardi_user=(\\d+)").find(url)?.groupValues?.getOrNull(1)?.toLongOrNull()
            // No "?" or "&" is required before this marker, so any parameter ending in it also
            // matches.
            val convId = Regex("conversation=(\\d+)").find(url)?.groupValues?.getOrNull(1)?.toLongOrNull()
            // This marker must follow "?" or "&", so a parameter that merely ends in "ticket" does
            // not match.
            val ticketId = Regex("[?&]ticket=(\\d+)").find(url)?.groupValues?.getOrNull(1)?.toLongOrNull()
            when {
                // When a URL carries several ids, the priority is card, then ticket, then user,
                // then conversation.
                cardId != null -> InboxGo.Card(cardId)
                ticketId != null -> InboxGo.Ticket(ticketId)
                userId != null -> InboxGo.Profile(userId)
                convId != null -> InboxGo.Chat(convId)
                url.contains("vcardi_support") -> InboxGo.Support
                url.contains("vcardi_credits") || url.contains("view-order") -> InboxGo.Wallet
                url.contains("vcardi_edit_profile") -> InboxGo.Verification
                // Any row with message text still opens in the reader; only a row with no match
                // and no message does nothing.
                !item.message.isNullOrBlank() -> InboxGo.Notice
                else -> InboxGo.None
            }
        }
    }
}

/** Type → Material icon. */
private fun inboxIcon(type: String?): ImageVector {
    val t = type.orEmpty()
    return when {
        // "dislike" contains "like", so it must be tested first; "unfollow" is placed before
        // "follow" for the same reason.
        t.contains("dislike") -> Icons.Filled.ThumbDown
        t.contains("like") -> Icons.Filled.Favorite
        t.contains("unfollow") -> Icons.Filled.PersonRemove
        t.contains("follow") -> Icons.Filled.PersonAdd
        t.contains("comment") -> Icons.Filled.Comment
        t.contains("message") -> Icons.AutoMirrored.Filled.Chat
        // Only types that matched none of the tests above reach the admin icon.
        t.contains("admin") -> Icons.Filled.Campaign
        else -> Icons.Filled.Notifications
    }
}
