/*
 * Shows a paged card feed with mode chips, a category cascade and a location search, plus a filter
 * header that hides as the list scrolls. The composable keeps every piece of state in remembered
 * holders and passes the holders themselves to `loadFeed` and the helper objects, so they all read
 * and write one shared state. Its effects load the categories, ask for location in the "distance"
 * mode, reload from page one when a filter key changes, and retry after reconnecting if an error
 * is showing. `loadFeed` fetches a page, replaces or merges the cards, caches first pages under a
 * filter key and calls `jumpToTop` after a reset.
 */
package com.alrarel.app.ui.screens

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.WorkspacePremium
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.alrarel.app.alrarelApp
import com.alrarel.app.data.Card
import com.alrarel.app.data.AlrarelApi
import com.alrarel.app.data.Category
import com.alrarel.app.data.GeoPlace
import com.alrarel.app.data.apiMessage
import com.alrarel.app.data.withLike
import com.alrarel.app.ui.CategoryCascade
import com.alrarel.app.ui.rememberIsOnline
import com.alrarel.app.ui.rememberLocationGate
import com.alrarel.app.ui.fetchCurrentLocation
import com.alrarel.app.ui.theme.chroma
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch

/**
 * Each entry's first argument is the key stored in `selected`. "smart" is the default at start,
 * and `loadFeed` sends no mode for it. "distance" also triggers the location request.
 */
private val modes = listOf(
    FeedMode("smart", "هوشمند", Color(0xFFF97316), Icons.Filled.AutoAwesome),
    FeedMode("distance", "نزدیک\u200cترین\u200cها", Color(0xFF3B82F6), Icons.Filled.Place),
    FeedMode("recent", "جدیدترین\u200cها", Color(0xFF14B8A6), Icons.Filled.Schedule),
    FeedMode("liked", "محبوب\u200cترین\u200cها", Color(0xFFEC4899), Icons.Filled.Favorite),
    FeedMode("vip", "VIP", Color(0xFFF59E0B), Icons.Filled.WorkspacePremium),
    FeedMode("verified", "تایید شده\u200cها", Color(0xFF22C55E), Icons.Filled.CheckCircle),
)

/**
 * Each value is held twice. The `xState` holder is what gets handed to helpers, and the delegated
 * `var` is the local view of it. A write through either one is seen by both, and by every helper
 * holding the holder.
 */
@Composable
fun FeedScreen(api: AlrarelApi, onOpenCard: (Card) -> Unit) {
    val ctx = LocalContext.current
    val isOnline = rememberIsOnline()
    val selectedState = remember { mutableStateOf("smart") }
    var selected by selectedState
    val cardsState = remember { mutableStateOf<List<Card>>(emptyList()) }
    var cards by cardsState
    val categoriesState = remember { mutableStateOf<List<Category>>(emptyList()) }
    var categories by categoriesState
    // Starts at 1. `loadFeed` sets it to one past the page it last loaded.
    val pageState = remember { mutableIntStateOf(1) }
    var page by pageState
    val loadingState = remember { mutableStateOf(false) }
    var loading by loadingState
    val endedState = remember { mutableStateOf(false) }
    var ended by endedState
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    val categoryIdState = remember { mutableStateOf<Long?>(null) }
    var categoryId by categoryIdState
    val subcategoryIdState = remember { mutableStateOf<Long?>(null) }
    var subcategoryId by subcategoryIdState
    val geoQueryState = remember { mutableStateOf("") }
    var geoQuery by geoQueryState
    val geoHintsState = remember { mutableStateOf<List<GeoPlace>>(emptyList()) }
    var geoHints by geoHintsState
    val geoLabelState = remember { mutableStateOf<String?>(null) }
    var geoLabel by geoLabelState
    // "none" until a source is set. `loadFeed` sends coordinates only when the mode is "distance"
    // or this is "typed", so stored coordinates alone change nothing.
    val geoSourceState = remember { mutableStateOf("none") }
    var geoSource by geoSourceState
    val gpsLatState = remember { mutableStateOf<Double?>(null) }
    var gpsLat by gpsLatState
    val gpsLonState = remember { mutableStateOf<Double?>(null) }
    var gpsLon by gpsLonState
    val gate = rememberLocationGate()
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()

    // Hide the category and location filters when the user scrolls down, show
    // them again on an upward scroll or at the top of the list.
    val filtersVisibleState = remember { mutableStateOf(true) }
    var filtersVisible by filtersVisibleState
    val filterScrollAccState = remember { mutableFloatStateOf(0f) }
    var filterScrollAcc by filterScrollAccState
    // Remembered once, so it keeps the `listState` from first composition. It returns
    // `Offset.Zero` in every case, consuming nothing, so the list always gets the full scroll. It
    // only counts the distance scrolled to decide whether the header shows.
    val filterScroll = remember {
        object : NestedScrollConnection {
            override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
                // At the very top (first item, offset of 8 px or less) the header is forced
                // visible and the count restarts. Scrolling near the top never hides it.
                if (listState.firstVisibleItemIndex == 0 && listState.firstVisibleItemScrollOffset <= 8) {
                    filterScrollAcc = 0f
                    filtersVisible = true
                    return Offset.Zero
                }
                // Opposite drags cancel out. For example, -30, -30 and -10 add up to -70, which
                // passes -64 and hides the filters. But -50 followed by +20 leaves -30, and
                // nothing changes. The count resets after each toggle, so each toggle needs a
                // fresh 64 px.
                filterScrollAcc += available.y
                if (filterScrollAcc < -64f) {
                    filtersVisible = false
                    filterScrollAcc = 0f
                } else if (filterScrollAcc > 64f) {
                    filtersVisible = true
                    filterScrollAcc = 0f
                }
                return Offset.Zero
            }
        }
    }

    // Binds all the holders so callers only choose `reset`. A reset skips the guard in `loadFeed`
    // that drops loads while one is running or after the feed ended.
    suspend fun load(reset: Boolean) = loadFeed(
        ctx, api, loadingState, endedState, selectedState, categoryIdState, subcategoryIdState, geoSourceState,
        cardsState, errorState, categoriesState, pageState, gpsLatState, gpsLonState, filtersVisibleState,
        filterScrollAccState, listState, reset,
    )

    // The stored categories are shown first, so the cascade is filled before the network answers.
    // A failed call is swallowed by `runCatching`. A null or empty answer keeps the stored list
    // and leaves the store unchanged.
    LaunchedEffect(Unit) {
        val app = ctx.alrarelApp
        app.store.readCategories().takeIf { it.isNotEmpty() }?.let { categories = it }
        runCatching { api.categories().data }.onSuccess { fresh ->
            val next = fresh ?: emptyList()
            if (next.isNotEmpty()) {
                categories = next
                app.store.writeCategories(next)
            }
        }
    }

    // Re-runs on every mode change, but only "distance" goes through the location gate. The fix is
    // requested only when permission is granted. The callback gets the coordinate, source and
    // label holders.
    LaunchedEffect(selected) {
        if (selected == "distance") {
            gate.ensure { granted ->
                if (granted) {
                    fetchCurrentLocation(ctx, GpsLocationCallback(scope, gpsLatState, gpsLonState, geoSourceState, geoLabelState))
                }
            }
        }
    }

    // A change to any of these six keys restarts this effect. `ended` is cleared first, and page
    // one is loaded again. The same six values make up the stale check inside `loadFeed`.
    LaunchedEffect(selected, categoryId, subcategoryId, geoSource, gpsLat, gpsLon) {
        ended = false
        load(reset = true)
    }

    // Runs on each change of connectivity, including the first composition. It reloads only when
    // back online with an error on screen. Being online with no error does nothing.
    LaunchedEffect(isOnline) {
        if (isOnline && error != null) {
            ended = false
            load(reset = true)
        }
    }

    /**
     * Asks for the next page when the last visible item is within two of the end. For example,
     * with 20 cards, index 17 becomes visible and triggers a load. An empty list never triggers.
     */
    LaunchedEffect(listState) {
        // Emits the index of the last visible item, or 0 while nothing is laid out.
        // `distinctUntilChanged` stops repeated layouts with the same index from emitting again.
        snapshotFlow {
            listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0
        }.distinctUntilChanged().collect(
            NearEndCollector(
                cardsState, ctx, api, loadingState, endedState, selectedState, categoryIdState, subcategoryIdState,
                geoSourceState, errorState, categoriesState, pageState, gpsLatState, gpsLonState, filtersVisibleState,
                filterScrollAccState, listState,
            ),
        )
    }

    // A fixed header, holding the mode chips and the collapsible filters, sits above the scrolling
    // card list.
    Column(Modifier.fillMaxSize()) {
        Column(
            Modifier.fillMaxWidth()
                .background(Color(0xF5FFFFFF))
                .border(1.dp, Color(0x2894A3B8))
                .padding(horizontal = 12.dp, vertical = 8.dp),
        ) {
            LazyRow(
                contentPadding = PaddingValues(vertical = 2.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Each chip gets its index, the mode list and the `selectedState` holder itself.
                items(modes.size, contentType = ContentTypeAt(NullContentType, modes)) { index ->
                    FeedModeItem(this, index, modes, selectedState)
                }
            }
            // The filters fade and resize over 180 ms in both directions. `filtersVisible` is
            // driven by `filterScroll` and reset by `jumpToTop`.
            AnimatedVisibility(
                visible = filtersVisible,
                enter = fadeIn(tween(180)) + expandVertically(tween(180)),
                exit = fadeOut(tween(180)) + shrinkVertically(tween(180)),
            ) {
                Column {
                    CategoryCascade(
                        categories = categories,
                        categoryId = categoryId,
                        subcategoryId = subcategoryId,
                        onCategoryChange = CategoryIdSetter(categoryIdState),
                        onSubcategoryChange = SubcategoryIdSetter(subcategoryIdState),
                        modifier = Modifier.padding(top = 8.dp),
                    )
                    // The text change handler gets the query and hint holders and the coroutine
                    // scope. The placeholder reads the current source and label through their
                    // holders.
                    OutlinedTextField(
                        value = geoQuery,
                        onValueChange = GeoQueryChanged(scope, geoQueryState, ctx, geoHintsState),
                        modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                        placeholder = { GeoSourceLabel(geoSourceState, geoLabelState) },
                        singleLine = true,
                    )
                    // Shows the typed location while the search field is empty.
                    if (geoSource == "typed" && !geoLabel.isNullOrBlank() && geoQuery.isBlank()) {
                        // The `!!` relies on the `isNullOrBlank` check in the same condition, so
                        // `geoLabel` is non-null here.
                        Text(geoLabel!!, modifier = Modifier.padding(top = 4.dp), color = chroma.muted, fontSize = 12.sp)
                    }
                    // The hint list is capped at 180 dp tall. Each hint's click handler gets that
                    // place and the holders for query, coordinates, source, label and hints.
                    if (geoHints.isNotEmpty()) {
                        Column(Modifier.fillMaxWidth().heightIn(max = 180.dp).padding(top = 4.dp)) {
                            geoHints.forEach { place ->
                                Text(
                                    place.displayName,
                                    modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp).clickable(
                                        onClick = GeoPlaceChosen(place, geoQueryState, gpsLatState, gpsLonState, geoSourceState, geoLabelState, geoHintsState),
                                    ),
                                    color = chroma.text,
                                    fontSize = 13.sp,
                                )
                            }
                        }
                    }
                }
            }
        }

        // `nestedScroll` routes the list's drags through `filterScroll` before the list scrolls,
        // which is what feeds the show/hide count.
        LazyColumn(
            Modifier.fillMaxSize().nestedScroll(filterScroll),
            state = listState,
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            items(cards.size, key = ItemKeyAt(CardIdSelector, cards), contentType = ItemContentTypeAt(NullContentType, cards)) { index ->
                val card = cards[index]
                LatestCardView(
                    card = card,
                    onOpen = OpenCardAction(onOpenCard, card),
                    onLike = LikeCardAction(card, scope, api, cardsState, errorState),
                )
            }
            // Added after the cards while a load runs. It appears at the list's end during paging
            // and stands alone on a first load.
            if (loading) item { Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = chroma.accent, modifier = Modifier.size(28.dp)) } }
            // The empty state shows the last error with a retry, or a hint for the filter.
            if (!loading && cards.isEmpty()) item {
                EmptyStateItem(
                    errorState, selectedState, scope, ctx, api, loadingState, endedState, categoryIdState, subcategoryIdState,
                    geoSourceState, cardsState, categoriesState, pageState, gpsLatState, gpsLonState, filtersVisibleState,
                    filterScrollAccState, listState,
                )
            }
        }
    }
}

// Scrolls the list back to the top with the filters shown.
private suspend fun jumpToTop(
    filtersVisibleState: MutableState<Boolean>,
    filterScrollAccState: MutableFloatState,
    listState: LazyListState,
) {
    // These delegates write straight through to the screen's holders.
    var filtersVisible by filtersVisibleState
    var filterScrollAcc by filterScrollAccState
    // The header is shown and the scroll count reset before the scroll. They hold even if the
    // scroll call fails.
    filtersVisible = true
    filterScrollAcc = 0f
    // A failure of the scroll is dropped here, so it never reaches the catch in `load`. The scroll
    // lays the list out, so it runs on the main thread whatever thread resumed the load.
    withContext(Dispatchers.Main.immediate) { runCatching { listState.scrollToItem(0) } }
}

/** The feed's page load, shared by the screen's effects, the near-end collector and the retry item. */
internal suspend fun loadFeed(
    ctx: Context,
    api: AlrarelApi,
    loadingState: MutableState<Boolean>,
    endedState: MutableState<Boolean>,
    selectedState: MutableState<String>,
    categoryIdState: MutableState<Long?>,
    subcategoryIdState: MutableState<Long?>,
    geoSourceState: MutableState<String>,
    cardsState: MutableState<List<Card>>,
    errorState: MutableState<String?>,
    categoriesState: MutableState<List<Category>>,
    pageState: MutableIntState,
    gpsLatState: MutableState<Double?>,
    gpsLonState: MutableState<Double?>,
    filtersVisibleState: MutableState<Boolean>,
    filterScrollAccState: MutableFloatState,
    listState: LazyListState,
    reset: Boolean = false,
) {
    // The `val` delegates read their holder on each access, not once. So after the network call
    // `selected` and the rest give the current values, which the stale check depends on.
    var loading by loadingState
    var ended by endedState
    val selected by selectedState
    val categoryId by categoryIdState
    val subcategoryId by subcategoryIdState
    val geoSource by geoSourceState
    var cards by cardsState
    var error by errorState
    var categories by categoriesState
    var page by pageState
    val gpsLat by gpsLatState
    val gpsLon by gpsLonState
    // Page loads are dropped while another load runs or once the feed has ended. A reset always
    // goes ahead, even over a running load.
    if (!reset && (loading || ended)) return
    val app = ctx.alrarelApp
    // Null ids become 0. For example, mode "recent", category 5, no subcategory and source "none"
    // give "recent:5:0:none". The coordinates are not part of the key, so one mode's feeds at
    // different spots share a cache entry.
    val feedKey = "$selected:${categoryId ?: 0}:${subcategoryId ?: 0}:$geoSource"
    // The reload effect's keys as this load starts. A page load that a change of them overtook is
    // stale: the reset that the change started owns the list, page and loading state.
    val filter = listOf(selected, categoryId, subcategoryId, geoSource, gpsLat, gpsLon)
    // Example: a page load starts in "recent", then the user picks "vip" before the reply. The
    // lists now differ, so the load is stale. A reset is never stale.
    val stale = { !reset && filter != listOf(selected, categoryId, subcategoryId, geoSource, gpsLat, gpsLon) }
    if (reset) {
        // A reset first shows this filter's cached cards, if any, before the network replies. With
        // no cache entry, the previous cards stay until the reply comes.
        app.store.readFeed(feedKey).takeIf { it.isNotEmpty() }?.let {
            cards = it
            error = null
        }
        // The stored categories fill the cascade only if it is still empty.
        app.store.readCategories().takeIf { categories.isEmpty() && it.isNotEmpty() }?.let { categories = it }
    }
    loading = true
    // An error stays on screen while a load runs unless no cards are shown.
    if (cards.isEmpty()) error = null
    // A reset always asks for page 1. A page load asks for the page after the last one loaded.
    val currentPage = if (reset) 1 else page
    try {
        val useLocation = selected == "distance" || geoSource == "typed"
        val data = api.feed(
            page = currentPage,
            modes = if (selected != "smart") selected else null,
            lat = if (useLocation) gpsLat else null,
            lon = if (useLocation) gpsLon else null,
            categoryId = categoryId,
            subcategoryId = subcategoryId,
        ).data
        // A stale reply is dropped. Its `finally` sees the same staleness and leaves `loading`
        // alone.
        if (stale()) return
        val incoming = data?.cards ?: emptyList()
        // New cards ahead of a page shift it, so a card already shown can come again. It keeps
        // its first place, as its id is the list item's key.
        cards = if (reset) incoming else (cards + incoming).distinctBy { it.id }
        // An empty page ends the feed. For example, when page 3 comes back empty, `ended` becomes
        // true and `page` becomes 4, and only a reset clears it.
        ended = incoming.isEmpty()
        page = currentPage + 1
        error = null
        if (reset) {
            // Only reset loads are cached, so each key's entry holds just the first page.
            app.store.writeFeed(feedKey, cards)
            app.media.rememberCards(cards)
            // The list returns to the top only after a reset. A page load keeps the scroll
            // position.
            jumpToTop(filtersVisibleState, filterScrollAccState, listState)
        }
    } catch (e: Exception) {
        // A failed load keeps any cards already shown and sets no error. Only an empty screen
        // falls back to the cache or the error text, and a stale page load leaves it to the reset.
        if (cards.isEmpty() && !stale()) {
            // The cache is read again under the same key. A reset has already shown any non-empty
            // entry, so this mostly helps a page load that ends with an empty list.
            val cached = app.store.readFeed(feedKey)
            if (cached.isNotEmpty()) {
                cards = cached
                error = null
            } else {
                error = e.apiMessage("اتصال اینترنت برقرار نیست. اینترنت گوشی را روشن کنید و دوباره تلاش کنید.")
            }
        }
        // A failed reset with nothing to show still scrolls to the top and reopens the filters, so
        // the empty state is in view.
        if (reset && cards.isEmpty()) jumpToTop(filtersVisibleState, filterScrollAccState, listState)
    } finally {
        // A stale load leaves `loading` set for the reset that overtook it to clear.
        if (!stale()) loading = false
    }
}

/** The feed's cards as they stand. */
internal fun readCards(cards: MutableState<List<Card>>): List<Card> = cards.value
