/*
 * Shows a browsable and searchable index of job cards. With no query of two or more characters the
 * user walks a category tree; a longer query switches to server search. The composable owns every
 * MutableState holder and passes the holders themselves to loadJobs, so the loader and the screen
 * read and write the same values. A stack of JobTile entries is the browse path, and its last
 * entry picks both the tiles shown and the category or subcategory the feed is filtered by.
 * Effects keyed on query, node, mode, direction and location call loadJobs with reset, and the
 * list's footer items decide when more pages or empty-state hints appear.
 */
package com.alrarel.app.ui.screens

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.WorkspacePremium
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.alrarel.app.alrarelApp
import com.alrarel.app.data.AlrarelApi
import com.alrarel.app.data.Card
import com.alrarel.app.data.Category
import com.alrarel.app.data.JobHint
import com.alrarel.app.data.Jobs
import com.alrarel.app.data.Subcategory
import com.alrarel.app.data.apiMessage
import com.alrarel.app.ui.findCategoryPath
import com.alrarel.app.ui.rememberLocationGate
import com.alrarel.app.ui.theme.chroma
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// بدون جستجو: پیمایش گروه‌ها و کارت‌های گرهٔ جاری؛
// با جستجو (دست‌کم ۲ کاراکتر): نتایج جستجو.

private const val JOB_CARD_PAGE = 10

/**
 * Mode chips in display order. The first value is the mode string that loadJobs sends as the sort
 * mode, and "distance" is the only one that also needs a GPS fix. With nothing selected the state
 * holds an empty string, which loadJobs sends as no mode at all.
 */
private val jobModes = listOf(
    JobFeedMode("distance", "نزدیک\u200cترین\u200cها", Color(0xFF3B82F6), Icons.Filled.Place),
    JobFeedMode("recent", "جدیدترین\u200cها", Color(0xFF14B8A6), Icons.Filled.Schedule),
    JobFeedMode("liked", "محبوب\u200cترین\u200cها", Color(0xFFEC4899), Icons.Filled.Favorite),
    JobFeedMode("vip", "VIP", Color(0xFFF59E0B), Icons.Filled.WorkspacePremium),
    JobFeedMode("verified", "تایید شده\u200cها", Color(0xFF22C55E), Icons.Filled.CheckCircle),
)

/**
 * The screen's page load: a reset starts again from page 1, otherwise the next page is appended.
 * It reads and writes the screen's own state holders.
 */
internal suspend fun loadJobs(
    currentTile: JobTile?,
    context: Context,
    api: AlrarelApi,
    queryState: MutableState<String>,
    cardsState: MutableState<List<Card>>,
    endedState: MutableState<Boolean>,
    loadingState: MutableState<Boolean>,
    infoState: MutableState<String>,
    selectedState: MutableState<String>,
    gpsLatState: MutableState<Double?>,
    gpsLonState: MutableState<Double?>,
    pageState: MutableIntState,
    reverseState: MutableState<Boolean>,
    listState: LazyListState,
    reset: Boolean = false,
) {
    // Property delegates over the passed holders: each assignment below writes straight into the
    // screen's state, so the next recomposition sees it without any return value.
    val query by queryState
    var cards by cardsState
    var ended by endedState
    var loading by loadingState
    var info by infoState
    val selected by selectedState
    val gpsLat by gpsLatState
    val gpsLon by gpsLonState
    var page by pageState
    val reverse by reverseState
    // Trimmed once here. The two-character threshold on this value decides search versus browse
    // everywhere below, and it has to match the screen's own browsing flag.
    val q = query.trim()
    // حالت‌ها انحصاری‌اند: جستجو **یا** گروه‌بندی. تایل فقط در حالت
    // گروه‌بندی فرستاده می‌شود (در جستجو هرگز دسته‌ای اضافه نمی‌شود).
    val cat = if (q.length >= 2 || currentTile == null) null else currentTile.categoryId
    val sub = if (q.length >= 2 || currentTile == null) null else currentTile.subcategory?.id
    // حالت گروه‌بندی بدون تایل (ریشه) = فهرست دایرکتوری، نه فید کل صفحات.
    if (q.length < 2 && cat == null && sub == null) {
        // Marking the list ended keeps the load-more footer hidden and makes any later non-reset
        // call return at the next guard.
        cards = emptyList()
        ended = true
        loading = false
        info = ""
        return
    }
    // A reset bypasses this guard, so a reload caused by a new query or node runs even while an
    // older page request is still marked as loading.
    if (!reset && (loading || ended)) return
    val wantDistance = selected == "distance"
    // Distance sorting without both coordinates sends no request. Only a reset clears the list and
    // shows the location message; a load-more call leaves the current cards alone.
    if (wantDistance && (gpsLat == null || gpsLon == null)) {
        if (reset) {
            cards = emptyList()
            info = "برای نزدیک\u200cترین\u200cها موقعیت مکانی لازم است"
            ended = true
        }
        return
    }
    // Set before any suspension so the footer swaps to the spinner and repeated load-more calls
    // stop at the guard above.
    loading = true
    val usePage = if (reset) 1 else page
    val app = context.alrarelApp
    // کلید کش: جستجو، دسته، زیرگروه، مد و جهت.
    val key = "q${q.take(40)}-c${cat ?: 0L}-s${sub ?: 0L}-$selected-$reverse"
    if (reset) {
        // On a reset the cached list is shown at once; the network result below then replaces it,
        // or the catch block keeps it.
        app.store.readJobs(key).takeIf { it.isNotEmpty() }?.let {
            cards = it
            info = currentTile?.name ?: ""
        }
    }
    try {
        // Each optional parameter goes as null when unused: no mode, coordinates only for distance
        // sorting, and reverse sent as 1 only when on.
        val sort = selected.ifBlank { null }
        val lat = if (wantDistance) gpsLat else null
        val lng = if (wantDistance) gpsLon else null
        val rev = if (reverse) 1 else null
        // Search takes no category filters, since cat and sub are always null when q has two or
        // more characters.
        val res = if (q.length >= 2)
            api.search(q, usePage, JOB_CARD_PAGE, modes = sort, lat = lat, lon = lng, reverse = rev)
        else
            api.feed(
                usePage, JOB_CARD_PAGE, modes = sort, lat = lat, lon = lng,
                categoryId = cat, subcategoryId = sub, reverse = rev,
            )
        val pageCards = res.data?.cards.orEmpty()
        // A card that new ones pushed onto this page was shown already: it keeps its first place.
        cards = if (reset) pageCards else (cards + pageCards).distinctBy { it.id }
        // The next page number comes from the page just requested, so a reset to page 1 leaves
        // page 2 for the next load-more.
        page = usePage + 1
        // A short page means the server has no more. With 10 per page, a reply of 7 cards ends the
        // list, while exactly 10 keeps the footer, so one more request is made even though it may
        // return none.
        ended = pageCards.size < JOB_CARD_PAGE
        // Search mode shows the server's total when present, otherwise the number of cards held so
        // far; browse mode shows the node's name.
        info = if (q.length >= 2)
            "${res.data?.total ?: cards.size} نتیجه برای «$q»"
        else
            currentTile?.name ?: ""
        if (reset) {
            // Only a reset's result is cached and handed to media, so the cache for a key holds
            // the first page alone.
            app.store.writeJobs(key, cards)
            app.media.rememberCards(cards)
            // Scrolling to the top keeps a fresh list from opening at the old list's position;
            // runCatching stops a failure here from reaching the catch block as a load error.
            runCatching { listState.requestScrollToItem(0) }
        }
    } catch (e: Exception) {
        // کش فقط وقتی جایگزین می‌شود که کارتی برای نمایش نداریم.
        if (cards.isEmpty()) {
            val cached = app.store.readJobs(key)
            if (cached.isNotEmpty()) {
                cards = cached
                info = currentTile?.name ?: ""
            } else {
                // Reached only with an empty list, so the error text replaces the info line. When
                // cards are already shown, a failed load changes nothing but the loading flag.
                if (reset) cards = emptyList()
                info = e.apiMessage("اتصال اینترنت برقرار نیست. اینترنت گوشی را روشن کنید و دوباره تلاش کنید.")
            }
        }
        // A failed reset with nothing to show ends the list, so no load-more item appears. A
        // failed load-more leaves ended false, so the load-more item returns once loading clears.
        if (reset && cards.isEmpty()) ended = true
    } finally {
        // Runs on success, failure and coroutine cancellation, so a load whose effect is cancelled
        // by new keys still clears the flag.
        loading = false
    }
}

/** Steps one level down into [tile]; the new node loads from its first page. */
internal fun openTile(stack: MutableState<List<JobTile>>, ended: MutableState<Boolean>, tile: JobTile) {
    stack.value = stack.value + tile
    // Clearing ended means the previous node's finished list does not carry over as the new node's
    // state.
    ended.value = false
}

/**
 * Hosts all the screen state and wires it to loadJobs through the effects below. onOpenCard
 * receives the card the user taps, and the api is shared with loadJobs and with each JobCard.
 */
@Composable
fun JobsIndexScreen(api: AlrarelApi, onOpenCard: (Card) -> Unit) {
    val context = LocalContext.current
    // Holders are kept as MutableState objects, not only as delegates, because loadJobs and the
    // item helpers take the holders themselves and write into them.
    val queryState = remember { mutableStateOf("") }
    var query by queryState
    var hints by remember { mutableStateOf(emptyList<JobHint>()) }
    // The name of the hint opened last: the query it sets brings no new hints.
    var openedHint by remember { mutableStateOf("") }
    var categories by remember { mutableStateOf(emptyList<Category>()) }
    val stackState = remember { mutableStateOf(emptyList<JobTile>()) }
    var stack by stackState
    val cardsState = remember { mutableStateOf(emptyList<Card>()) }
    var cards by cardsState
    val pageState = remember { mutableIntStateOf(1) }
    val loadingState = remember { mutableStateOf(false) }
    val loading by loadingState
    val endedState = remember { mutableStateOf(false) }
    var ended by endedState
    val infoState = remember { mutableStateOf("") }
    var info by infoState
    val selectedState = remember { mutableStateOf("") }
    val selected by selectedState
    val reverseState = remember { mutableStateOf(false) }
    val reverse by reverseState
    val gpsLatState = remember { mutableStateOf<Double?>(null) }
    var gpsLat by gpsLatState
    val gpsLonState = remember { mutableStateOf<Double?>(null) }
    var gpsLon by gpsLonState
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()

    // Queries of zero or one non-space character still count as browsing; this must agree with the
    // threshold inside loadJobs.
    val browsing = query.trim().length < 2
    val currentTile = stack.lastOrNull()
    // Enabled only when there is something to undo. At the root with an empty field, Back is left
    // to whatever handles it outside this screen.
    BackHandler(enabled = stack.isNotEmpty() || query.isNotBlank()) {
        // Back فقط یک مرحله: اول جستجو، بعد سطح‌های گروه‌بندی.
        when {
            // A one-character query also counts here, so Back clears it before popping a level
            // even though the screen was already browsing.
            query.isNotBlank() -> {
                query = ""
                hints = emptyList()
            }

            stack.isNotEmpty() -> {
                // Popping changes currentTile, which the reload effect keys on, so the parent node
                // reloads from page 1.
                stack = stack.dropLast(1)
                ended = false
            }
        }
    }

    // تایل‌های سطح جاری: در ریشه دسته‌ها، وگرنه زیرگروه‌های گرهٔ جاری.
    val tiles = when {
        !browsing -> emptyList()
        // Root tiles use the category id as both id and categoryId and carry no subcategory, so
        // loadJobs filters them by category only.
        currentTile == null -> categories.map { c ->
            JobTile(c.id, c.name, c.icon, c.iconType, c.id, null, c.subcategories.isNotEmpty())
        }
        else -> {
            // A subcategory node lists its own children even when that list is empty. Only a
            // category node falls back to its category's subcategories, which yields nothing if
            // categories has not loaded that category.
            val subs = currentTile.subcategory?.children
                ?: categories.firstOrNull { it.id == currentTile.categoryId }
                    ?.subcategories.orEmpty()
            subs.map { s ->
                JobTile(s.id, s.name, s.icon, s.iconType, currentTile.categoryId, s, s.children.isNotEmpty())
            }
        }
    }

    val fieldColors = OutlinedTextFieldDefaults.colors(
        focusedTextColor = chroma.text, unfocusedTextColor = chroma.text,
        focusedContainerColor = chroma.surface, unfocusedContainerColor = chroma.surface,
        cursorColor = chroma.accent, focusedBorderColor = chroma.accent,
        unfocusedBorderColor = chroma.line,
        focusedLabelColor = chroma.accent, unfocusedLabelColor = chroma.muted,
    )
    val locationGate = rememberLocationGate()

    // Defined inside the composition, so it captures this recomposition's currentTile; an effect
    // restarted by new keys therefore loads for the node it was keyed on.
    suspend fun load(reset: Boolean) = loadJobs(
        currentTile, context, api, queryState, cardsState, endedState, loadingState, infoState, selectedState,
        gpsLatState, gpsLonState, pageState, reverseState, listState, reset,
    )

    // پیشنهاد جستجو: پشته تا همان گره باز می‌شود؛ اگر مسیرش پیدا نشد،
    // یک تایل تنها برای خود گره.
    fun openHint(hint: JobHint) {
        // The hint's name becomes the query, so a name of two or more characters keeps the screen
        // in search mode. The stack built below takes effect once the query is cleared, for
        // instance by the first Back press.
        query = hint.name
        openedHint = hint.name
        hints = emptyList()
        // The stack is built from the path's subcategories only, with no separate category tile.
        // If that list is empty, the stack ends up empty.
        // A top-level category hint carries its own id as category id; only other hints are
        // looked up among the subcategories.
        val top = hint.id == hint.categoryId
        // A top-level hint, or a hint whose path is not found, gives a null path and falls through
        // to the stand-alone tile below.
        val path = if (top) null else findCategoryPath(categories, hint.id)
        stack = if (path != null) {
            val (cat, subs) = path
            subs.map { s ->
                JobTile(s.id, s.name, s.icon, s.iconType, cat.id, s, s.children.isNotEmpty())
            }
        } else {
            // The stand-alone tile wraps a subcategory hint in a Subcategory with the hint's id, so
            // browsing it filters the feed by subcategoryId = hint.id. A category hint stays a
            // category tile and filters by categoryId.
            listOf(
                JobTile(
                    hint.id, hint.name, null, null, hint.categoryId,
                    if (top) null else Subcategory(hint.id, hint.categoryId, name = hint.name), false,
                )
            )
        }
        ended = false
    }

    // Runs once per entry to the screen. Cached categories appear immediately; a non-empty server
    // list then replaces and re-caches them, while an empty reply leaves the cached ones in place.
    LaunchedEffect(Unit) {
        val app = context.alrarelApp
        val cached = app.store.readCategories()
        if (cached.isNotEmpty()) {
            categories = cached
            info = ""
        }
        try {
            val data = api.categories().data ?: emptyList()
            if (data.isNotEmpty()) {
                categories = data
                app.store.writeCategories(data)
                info = ""
            }
        } catch (e: Exception) {
            // The error is shown only when neither cache nor server supplied categories; with
            // cached ones the failure stays silent.
            if (categories.isEmpty()) {
                info = e.apiMessage("اتصال اینترنت برقرار نیست. اینترنت گوشی را روشن کنید و دوباره تلاش کنید.")
            }
        }
    }

    // A new query cancels the running effect, so the delay debounces. Only a query left unchanged
    // for 220 ms reaches suggest; the query that an opened hint set asks for none.
    LaunchedEffect(query) {
        // The comparison with openedHint uses the untrimmed query, so changing the hint's text by
        // even one character asks for suggestions again.
        val q = query.trim()
        if (q.length < 2 || query == openedHint) {
            hints = emptyList()
            return@LaunchedEffect
        }
        // مکث کوتاه تا با هر حرف درخواست نرود.
        delay(220)
        hints = Jobs.suggest(q)
    }

    // A location already permitted is used at once. Once the gate passes, a fresh fix is
    // requested, which also covers a permission granted just now.
    LaunchedEffect(selected) {
        if (selected == "distance") {
            lastLocation(context)?.let {
                // These writes change gpsLat and gpsLon, which are keys of the reload effect
                // below, so a fix that arrives after the first request reloads the distance feed.
                gpsLat = it.latitude
                gpsLon = it.longitude
            }
            locationGate.ensure(LocationPermissionCallback(context, gpsLatState, gpsLonState))
        }
    }

    // هر تغییر جستجو، گره، مد، جهت یا موقعیت → بارگذاری از صفحهٔ اول.
    LaunchedEffect(
        query, currentTile?.id, currentTile?.categoryId, currentTile?.subcategory?.id,
        selected, reverse, gpsLat, gpsLon,
    ) {
        // Each change of a key, including each keystroke in the field, cancels the running effect
        // together with any load it started, then reloads from page 1.
        ended = false
        load(reset = true)
    }

    Column(Modifier.fillMaxSize()) {
        Column(
            Modifier
                .fillMaxWidth()
                .background(chroma.surface)
                .padding(horizontal = 12.dp, vertical = 10.dp)
        ) {
            LazyRow(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(16.dp))
                    .background(Color(0xF5FFFFFF))
                    .border(1.dp, Color(0x2894A3B8), RoundedCornerShape(16.dp))
                    .padding(horizontal = 8.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Each chip gets a key built from its mode entry, and the reverse toggle comes
                // last in the row.
                items(jobModes.size, key = { JobFeedModeKey(jobModes[it]) }) { ModeItemContent(jobModes, selectedState)(this, it) }
                item { ReverseToggleItem(reverseState)(this) }
            }

            OutlinedTextField(
                value = query, onValueChange = { query = it },
                modifier = Modifier.fillMaxWidth().padding(top = 10.dp),
                label = { Text("جستجو") },
                placeholder = { Text("نام شغل یا گروه") },
                leadingIcon = { Icon(Icons.Filled.Search, null) },
                singleLine = true, colors = fieldColors,
            )
            // Suggestions render only after the debounced effect has filled hints. Opening one
            // clears the list, as do Back and any query under two characters.
            if (hints.isNotEmpty()) {
                Column(
                    Modifier
                        .fillMaxWidth()
                        .padding(top = 6.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .border(1.dp, chroma.line, RoundedCornerShape(12.dp))
                        .background(chroma.surface)
                ) {
                    hints.forEach { hint ->
                        Column(
                            Modifier
                                .fillMaxWidth()
                                .clickable { openHint(hint) }
                                .padding(horizontal = 12.dp, vertical = 8.dp)
                        ) {
                            Text(hint.name, color = chroma.text, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                            // The path line is left out when the hint carries no path.
                            if (hint.path.isNotEmpty()) {
                                Text(
                                    hint.path.joinToString(" / "),
                                    color = chroma.muted, fontSize = 11.sp,
                                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                                )
                            }
                        }
                    }
                }
            }

            // Forced left-to-right so the back box stays on the left, and the title between two 36
            // dp boxes stays centred whatever the app's layout direction.
            CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(top = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    if (stack.isNotEmpty() && browsing) {
                        Box(
                            Modifier
                                .size(36.dp)
                                .clip(RoundedCornerShape(10.dp))
                                .background(chroma.filterDisabled)
                                // همیشه حداکثر یک مرحله (مثل Back فیزیکی)
                                .clickable(onClick = PopStackAction(stackState, endedState)),
                            contentAlignment = Alignment.Center,
                        ) {
                            Icon(
                                Icons.AutoMirrored.Filled.ArrowBack, "بازگشت به گروه بالایی",
                                tint = chroma.accent,
                            )
                        }
                    } else {
                        // Same size as the back box, so the title stays centred when there is
                        // nothing to go back to.
                        Spacer(Modifier.size(36.dp))
                    }
                    Text(
                        when {
                            // In search mode the title shows loadJobs' info line, such as the
                            // result count or an error message, with a fixed fallback while it is
                            // blank.
                            !browsing -> info.ifBlank { "نتایج جستجو" }
                            stack.isEmpty() -> "ایندکس گروه\u200cها"
                            currentTile != null -> currentTile.name ?: stack.last().name
                            else -> stack.last().name
                        },
                        Modifier.weight(1f).padding(horizontal = 8.dp),
                        color = chroma.text, fontSize = 14.sp, fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center, maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // فضای نگه‌دارندهٔ عرض برای تراز عنوان.
                    Spacer(Modifier.size(36.dp))
                }
            }
        }

        LazyColumn(
            state = listState,
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            if (browsing && tiles.isNotEmpty()) {
                item {
                    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        // Tiles are laid out three per row inside a single list item; for example,
                        // 7 tiles give rows of 3, 3 and 1.
                        tiles.chunked(3).forEach { row ->
                            Row(
                                Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.spacedBy(10.dp),
                            ) {
                                row.forEach { tile ->
                                    JobIndexTile(tile, Modifier.weight(1f), OpenTileAction(tile, stackState, endedState))
                                }
                                // Empty weighted spacers fill a short row, so the last of those 7
                                // tiles takes a third of the width instead of stretching across
                                // the row.
                                repeat(3 - row.size) { Spacer(Modifier.weight(1f)) }
                            }
                        }
                    }
                }
            }
            // A small gap separates a node's tiles from its cards; at the root loadJobs loads no
            // cards.
            if (browsing && currentTile != null) {
                item { Spacer(Modifier.height(4.dp)) }
            }
            items(cards.size, key = KeyAt({ (it as Card).id }, cards), contentType = ItemContentTypeLookup(NoContentType, cards)) { index ->
                val card = cards[index]
                JobCard(
                    card = card,
                    api = api,
                    scope = scope,
                    onChange = { updated -> cards = cards.map { if (it.id == updated.id) updated else it } },
                    onClick = { onOpenCard(card) },
                )
            }
            if (loading) {
                item {
                    Box(
                        Modifier.fillMaxWidth().padding(vertical = 16.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        CircularProgressIndicator(color = chroma.accent)
                    }
                }
            }
            // The load-more item receives the same holders loadJobs takes. It is hidden while a
            // load runs, after a short page, and when there are no cards.
            if (!loading && !ended && cards.isNotEmpty()) {
                item {
                    MoreItem(
                        scope, currentTile, context, api, queryState, cardsState, endedState, loadingState, infoState,
                        selectedState, gpsLatState, gpsLonState, pageState, reverseState, listState,
                    )(this)
                }
            }
            // Empty results are hinted only where a load is actually made, that is in search mode
            // or at a node; the root uses the group hint below instead.
            if (!loading && cards.isEmpty()
                && (query.trim().length >= 2 || currentTile != null)
            ) {
                item { NoCardsHint(infoState)(this) }
            }
            // Shown at the root with no categories, for example before the first reply or after a
            // failed category load with no cache; infoState then holds any error text set by the
            // category effect.
            if (!loading && browsing && stack.isEmpty() && tiles.isEmpty()) {
                item { NoGroupHint(infoState)(this) }
            }
        }
    }
}

/**
 * One grid tile: a 52 dp icon well above the name, which is limited to two lines, with the whole
 * tile calling onClick.
 */
@Composable
private fun JobIndexTile(tile: JobTile, modifier: Modifier = Modifier, onClick: () -> Unit) {
    val shape = RoundedCornerShape(16.dp)
    Column(
        modifier
            .clip(shape)
            .background(chroma.surface)
            .border(1.dp, chroma.line, shape)
            .clickable(onClick = onClick)
            .padding(horizontal = 6.dp, vertical = 10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            Modifier
                .size(52.dp)
                .clip(RoundedCornerShape(14.dp))
                .background(chroma.iconWell),
            contentAlignment = Alignment.Center,
        ) {
            // آیکون آپلودی اگر باشد، وگرنه پوشهٔ پیش‌فرض.
            if (tile.iconType == "upload" && !tile.icon.isNullOrBlank()) {
                // Coil loads the uploaded icon from the tile's icon string and crops it to fill
                // the well.
                AsyncImage(
                    model = tile.icon,
                    contentDescription = tile.name,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            } else {
                Icon(Icons.Filled.Folder, null, Modifier.size(26.dp), tint = chroma.accent)
            }
        }
        Spacer(Modifier.height(6.dp))
        Text(
            tile.name,
            Modifier.fillMaxWidth(),
            color = chroma.text, fontSize = 11.sp, fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center, lineHeight = 14.sp, maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
