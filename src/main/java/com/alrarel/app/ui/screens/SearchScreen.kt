/*
 * Builds the search tab. Categories load once from the local store and then from the API. Query,
 * filter, mode and GPS values live in Compose state, and a search runs when the filter, mode or
 * coordinates change, or when the keyboard's search action fires. runSearch cancels any running
 * job, shows stored results for a key built from the inputs, calls the API, and writes the answer
 * back to the store; if the call fails it falls back to the stored feed. Results fill one lazy
 * column: a profiles block when profiles exist, then cards, then an empty-state item when both
 * lists are empty.
 */
package com.alrarel.app.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material.icons.filled.WorkspacePremium
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.alrarel.app.alrarelApp
import com.alrarel.app.data.Card
import com.alrarel.app.data.AlrarelApi
import com.alrarel.app.data.Category
import com.alrarel.app.data.SearchProfile
import com.alrarel.app.data.apiMessage
import com.alrarel.app.ui.CategoryCascade
import com.alrarel.app.ui.EmptyHint
import com.alrarel.app.ui.rememberLocationGate
import com.alrarel.app.ui.theme.chroma
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Each entry's first string is the key compared against `selected` and sent as the `modes`
 * argument. "smart" is the default and is never sent, and "distance" triggers the location
 * request. List order is chip order.
 */
private val searchModes = listOf(
    SearchMode("smart", "هوشمند", Color(0xFFF97316), Icons.Filled.AutoAwesome),
    SearchMode("distance", "نزدیک‌ترین‌ها", Color(0xFF3B82F6), Icons.Filled.Place),
    SearchMode("recent", "جدیدترین‌ها", Color(0xFF14B8A6), Icons.Filled.Schedule),
    SearchMode("liked", "محبوب‌ترین‌ها", Color(0xFFEC4899), Icons.Filled.Favorite),
    SearchMode("vip", "VIP", Color(0xFFF59E0B), Icons.Filled.WorkspacePremium),
    SearchMode("verified", "تایید شده‌ها", Color(0xFF22C55E), Icons.Filled.CheckCircle),
)

/**
 * Search tab: a mode row above a search bar with a group-filter toggle, followed by
 * profile and card results. The distance mode asks for the device location before searching.
 */
@Composable
fun SearchScreen(api: AlrarelApi, onOpenCard: (Card) -> Unit, onOpenProfile: (Long) -> Unit = SearchScreenLongNoOp) {
    // The query is not a key of the search effect below, so typing alone never searches; only the
    // keyboard's search action does.
    var query by remember { mutableStateOf("") }
    var categories by remember { mutableStateOf(emptyList<Category>()) }
    // The raw state object is kept alongside the delegate so the setters passed to CategoryCascade
    // can write it.
    val categoryIdState = remember { mutableStateOf<Long?>(null) }
    val categoryId by categoryIdState
    val subcategoryIdState = remember { mutableStateOf<Long?>(null) }
    val subcategoryId by subcategoryIdState
    // CardRow receives this state object itself rather than only the current list.
    val cardsState = remember { mutableStateOf(emptyList<Card>()) }
    var cards by cardsState
    var profiles by remember { mutableStateOf(emptyList<SearchProfile>()) }
    // Starts as "smart", so a first search sends no mode filter.
    val selectedState = remember { mutableStateOf<String?>("smart") }
    val selected by selectedState
    // Both coordinates stay null until a fix arrives, and a distance search needs both to be
    // non-null.
    val gpsLatState = remember { mutableStateOf<Double?>(null) }
    var gpsLat by gpsLatState
    val gpsLonState = remember { mutableStateOf<Double?>(null) }
    var gpsLon by gpsLonState
    var showFilters by remember { mutableStateOf(false) }
    // Holds the status line shown above the results, which the empty state also reuses; it starts
    // as a usage hint.
    var info by remember { mutableStateOf("نام، شغل، موبایل، آدرس یا صفحه شخصی را جستجو کنید") }
    val listState = rememberLazyListState()
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val locationGate = rememberLocationGate()

    // Keyed on Unit, so this runs once while the screen stays composed. Stored categories show at
    // once. A fresh list replaces them only when it is non-empty, so a failed or empty answer
    // leaves the stored list in place.
    LaunchedEffect(Unit) {
        val app = context.alrarelApp
        val cached = app.store.readCategories()
        if (cached.isNotEmpty()) categories = cached
        val fresh = runCatching { api.categories().data.orEmpty() }.getOrNull()
        if (!fresh.isNullOrEmpty()) {
            categories = fresh
            app.store.writeCategories(fresh)
        }
    }
    // Distance mode needs the user's location: use a cached fix if one exists and always
    // ask the location gate for a fresh one.
    LaunchedEffect(selected) {
        // Leaving distance mode does not clear the coordinates; they remain set but are only sent
        // while `selected` is "distance".
        if (selected == "distance") {
            // A cached fix is used at once so the search can run before the gate finishes. The
            // callback asks for a fresh fix once the gate passes.
            lastLocation(context)?.let { gpsLat = it.latitude; gpsLon = it.longitude }
            locationGate.ensure(LocationPermissionCallback(context, gpsLatState, gpsLonState))
        }
    }

    // With a blank query and no group chosen, nothing runs, so switching modes on an empty screen
    // does not search.
    fun hasSearchInput() = query.isNotBlank() || categoryId != null || subcategoryId != null

    // A new search cancels the one still running, so a slow earlier answer can't overwrite it.
    val searchJob = remember { mutableStateOf<Job?>(null) }
    // Callers are the keyboard action and the effect keyed on filters, mode and coordinates.
    fun runSearch() {
        if (!hasSearchInput()) return
        searchJob.value?.cancel()
        searchJob.value = scope.launch {
            // This check runs inside the coroutine, so it reads the coordinates as they are when
            // the job starts.
            if (selected == "distance" && (gpsLat == null || gpsLon == null)) {
                cards = emptyList()
                profiles = emptyList()
                info = "برای نزدیک‌ترین‌ها موقعیت مکانی لازم است"
                return@launch
            }
            val app = context.alrarelApp
            // Null ids become 0 and the query is trimmed; for example, " ali " with group 5, no
            // subgroup and mode recent gives "search:ali:5:0:recent".
            val cacheKey = "search:${query.trim()}:${categoryId ?: 0}:${subcategoryId ?: 0}:$selected"
            val cachedCards = app.store.readFeed(cacheKey)
            // Stored results are shown only when nothing is on screen, so a repeat search does not
            // swap current results for older ones.
            if (cachedCards.isNotEmpty() && cards.isEmpty()) {
                cards = cachedCards
                info = "${cachedCards.size} نتیجه ذخیره‌شده"
            }
            try {
                // A query of digits alone is a phone number: it goes as the phone filter instead.
                val phone = query.trim().takeIf { q -> q.length >= 4 && q.all { it.isDigit() || it == '+' } }
                // Mode and coordinates are sent only when they apply: `modes` is null in smart
                // mode, and lat/lon are null unless distance is selected.
                val searchResult = api.search(
                    if (phone != null) "" else query,
                    1,
                    phone = phone,
                    categoryId = categoryId,
                    subcategoryId = subcategoryId,
                    modes = selected.takeIf { it != "smart" },
                    lat = gpsLat?.takeIf { selected == "distance" },
                    lon = gpsLon?.takeIf { selected == "distance" },
                ).data
                cards = searchResult?.cards.orEmpty()
                profiles = searchResult?.profiles.orEmpty()
                // The server's total is preferred over the list size; 40 total, 20 cards and 3
                // profiles yields a line with 40 cards and 3 profiles.
                info = "${searchResult?.total ?: cards.size} کارت" +
                    if (profiles.isNotEmpty()) " · ${profiles.size} صفحه شخصی" else ""
                // Only cards are written under the key, so an offline fallback shows cards but no
                // profiles.
                app.store.writeFeed(cacheKey, cards)
                app.media.rememberCards(cards)
                // Wrapped so a failed scroll request cannot reach the catch below and overwrite
                // the status line.
                runCatching { listState.requestScrollToItem(0) }
            } catch (e: Exception) {
                // Cancellation from a newer search is rethrown so the superseded job stops instead
                // of writing stored data or an error.
                if (e is CancellationException) throw e
                // A failure changes the screen only when no cards are shown; otherwise the current
                // results and status line stay.
                if (cards.isEmpty()) {
                    val offline = app.store.readFeed(cacheKey)
                    if (offline.isNotEmpty()) { cards = offline; info = "${offline.size} نتیجه ذخیره‌شده" }
                    else info = e.apiMessage("اتصال اینترنت برقرار نیست. اینترنت گوشی را روشن کنید و دوباره تلاش کنید.")
                }
            }
        }
    }

    // A new fix from the location gate changes gpsLat or gpsLon, which restarts this effect and
    // repeats the distance search with the new coordinates.
    LaunchedEffect(categoryId, subcategoryId, selected, gpsLat, gpsLon) {
        if (hasSearchInput()) runSearch()
    }

    Column(Modifier.fillMaxSize()) {
        Column(
            Modifier
                .fillMaxWidth()
                .background(Color(0xF5FFFFFF))
                .border(1.dp, Color(0x2894A3B8))
                .padding(horizontal = 12.dp, vertical = 8.dp),
        ) {
            // Search mode chips.
            LazyRow(
                contentPadding = PaddingValues(vertical = 2.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // `selected` is passed to every chip, so each chip can compare its own key against
                // the current mode.
                items(searchModes) { mode ->
                    mode.ChipItem(selected, remember(mode) { ModeSelectAction(mode, selectedState) })
                }
            }
        }
        Column(
            Modifier
                .fillMaxSize()
                .padding(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Search bar and group-filter toggle side by side.
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                CompactSearchField(
                    query,
                    { query = it },
                    "جستجوی کارت، شغل، موبایل، صفحه…",
                    { runSearch() },
                    Modifier.weight(1f),
                )
                // The button stays highlighted while a group is chosen, even with the panel
                // closed. Only categoryId is checked, not subcategoryId.
                val filterActive = showFilters || categoryId != null
                Box(
                    Modifier
                        .size(44.dp)
                        .clip(RoundedCornerShape(14.dp))
                        .background(if (filterActive) chroma.accent else chroma.surface)
                        .border(
                            1.dp,
                            if (filterActive) chroma.accent else chroma.line,
                            RoundedCornerShape(14.dp),
                        )
                        .clickable { showFilters = !showFilters },
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        Icons.Filled.Tune,
                        contentDescription = "فیلتر گروه",
                        modifier = Modifier.size(20.dp),
                        tint = if (filterActive) chroma.onAccent else chroma.muted,
                    )
                }
            }
            // Toggled by the button above; hiding the panel leaves the chosen group and subgroup
            // in effect.
            AnimatedVisibility(showFilters) {
                CategoryCascade(
                    categories,
                    categoryId,
                    subcategoryId,
                    remember { CategoryIdSetter(categoryIdState) },
                    remember { SubcategoryIdSetter(subcategoryIdState) },
                )
            }
            Text(info, color = chroma.muted, fontSize = 12.sp, maxLines = 1)
            LazyColumn(
                state = listState,
                contentPadding = PaddingValues(vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // The header and footer appear only around a non-empty profile list.
                if (profiles.isNotEmpty()) {
                    item { ProfilesHeader() }
                    items(
                        profiles.size,
                        key = SearchProfileIndexKey(SearchProfileKey, profiles),
                        contentType = SearchProfileType({ null }, profiles),
                    ) { ProfileRow(profiles[it], onOpenProfile) }
                    item { ProfilesFooter() }
                }
                // Keys are built from each card's id, so row state follows the card when the list
                // is replaced or reordered.
                items(cards.size, key = KeyAt({ "card-${(it as Card).id}" }, cards), contentType = ItemContentTypeLookup(NoContentType, cards)) { index ->
                    val card = cards[index]
                    CardRow(card, scope, api, cardsState, onOpenCard)
                }
                if (cards.isEmpty() && profiles.isEmpty()) {
                    // Appended after both lists only when both are empty, so it never sits below
                    // results.
                    item { EmptyState(info, selected, gpsLat, gpsLon) }
                }
            }
        }
    }
}

/** The empty list's message; distance mode without a fix says the location is missing. */
@Composable
private fun EmptyState(info: String, selected: String?, gpsLat: Double?, gpsLon: Double?) {
    // The location message is worked out here from the coordinates and not only from `info`. The
    // empty list therefore shows it in distance mode before any search has run, for example while
    // there is no input yet.
    EmptyHint(
        if (selected == "distance" && (gpsLat == null || gpsLon == null)) "برای نزدیک‌ترین‌ها موقعیت مکانی لازم است"
        else info,
    )
}

// Compact 44dp pill field: search icon, placeholder overlay, and a clear button once text exists.
@Composable
private fun CompactSearchField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    onSearch: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val shape = RoundedCornerShape(22.dp)
    Row(
        modifier
            .height(44.dp)
            .clip(shape)
            .background(chroma.surface)
            .border(1.dp, chroma.line, shape)
            .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Icon(Icons.Filled.Search, contentDescription = null, modifier = Modifier.size(20.dp), tint = chroma.muted)
        Box(Modifier.weight(1f), contentAlignment = Alignment.CenterStart) {
            // The placeholder is drawn under the field in the same Box, and only while the value
            // is empty.
            if (value.isEmpty()) {
                Text(placeholder, color = chroma.muted, fontSize = 13.sp, maxLines = 1)
            }
            BasicTextField(
                value = value,
                onValueChange = onValueChange,
                modifier = Modifier.fillMaxWidth(),
                textStyle = TextStyle(color = chroma.text, fontSize = 14.sp),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = { onSearch() }),
                singleLine = true,
                cursorBrush = SolidColor(chroma.accent),
            )
        }
        // The clear button only calls onValueChange with ""; in SearchScreen that clears the query
        // without running a search or clearing results.
        if (value.isNotEmpty()) {
            Icon(
                Icons.Filled.Close,
                contentDescription = "پاک کردن",
                modifier = Modifier
                    .size(18.dp)
                    .clip(RoundedCornerShape(50))
                    .clickable { onValueChange("") },
                tint = chroma.muted,
            )
        }
    }
}
