/*
 * Collects last-visible-index values from the feed list and asks loadFeed for the next page when
 * the user reaches the last few cards. It holds the feed's shared state (cards, paging, category,
 * location, filters and scroll) only to pass it unchanged to loadFeed, with reset set to false.
 */
package com.alrarel.app.ui.screens

import android.content.Context
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.alrarel.app.data.Card
import com.alrarel.app.data.AlrarelApi
import com.alrarel.app.data.Category
import kotlinx.coroutines.flow.FlowCollector

internal class NearEndCollector(
    private val cards: MutableState<List<Card>>,
    private val context: Context,
    private val api: AlrarelApi,
    private val loading: MutableState<Boolean>,
    private val ended: MutableState<Boolean>,
    private val selected: MutableState<String>,
    private val categoryId: MutableState<Long?>,
    private val subcategoryId: MutableState<Long?>,
    private val geoSource: MutableState<String>,
    private val error: MutableState<String?>,
    private val categories: MutableState<List<Category>>,
    private val page: MutableIntState,
    private val gpsLat: MutableState<Double?>,
    private val gpsLon: MutableState<Double?>,
    private val filtersVisible: MutableState<Boolean>,
    private val filterScrollAcc: MutableFloatState,
    private val listState: LazyListState
) : FlowCollector<Int> {
    /**
     * With 10 cards, lastIndex is 9, so emitted values of 7 or more trigger a load. With no cards
     * nothing loads: lastIndex is -1, so the index test passes, but the empty check fails.
     */
    override suspend fun emit(last: Int) {
        // Fetch the next page when the user nears the end so the feed scrolls endlessly.
        if (last >= readCards(cards).lastIndex - 2 && readCards(cards).isNotEmpty()) {
            // Each qualifying emit calls loadFeed again. Overlapping loads are held back only by
            // the loading and ended states that loadFeed receives.
            loadFeed(
                context, api, loading, ended, selected, categoryId, subcategoryId, geoSource,
                cards, error, categories, page, gpsLat, gpsLon, filtersVisible, filterScrollAcc,
                listState, reset = false
            )
        }
    }
}
