/*
 * Renders the feed's empty state: a hint whose text comes from the current error or, if there is
 * none, from the selected sort value. A retry link appears only while an error is set. Tapping it
 * launches loadFeed in the given scope with the same state holders this composable received, plus
 * a final true argument, so whatever loadFeed writes lands directly in the screen's own state.
 */
package com.alrarel.app.ui.screens

import android.content.Context

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.alrarel.app.data.Card
import com.alrarel.app.data.AlrarelApi
import com.alrarel.app.data.Category
import com.alrarel.app.ui.EmptyHint
import com.alrarel.app.ui.theme.chroma

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The feed's empty state; takes the screen's state holders so the retry can pass them unchanged to load.
 */
@Composable
internal fun EmptyStateItem(
    error: MutableState<String?>,
    selected: MutableState<String>,
    scope: CoroutineScope,
    context: Context,
    api: AlrarelApi,
    loading: MutableState<Boolean>,
    ended: MutableState<Boolean>,
    categoryId: MutableState<Long?>,
    subcategoryId: MutableState<Long?>,
    geoSource: MutableState<String>,
    cards: MutableState<List<Card>>,
    categories: MutableState<List<Category>>,
    page: MutableIntState,
    gpsLat: MutableState<Double?>,
    gpsLon: MutableState<Double?>,
    filtersVisible: MutableState<Boolean>,
    filterScrollAcc: MutableFloatState,
    listState: LazyListState
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // A non-null error always wins. With no error, selected equal to "distance" shows the
        // first fixed message, and any other value shows the second. For example, error null and
        // selected "distance" gives the first message.
        EmptyHint(
            text = error.value
                ?: if (selected.value == "distance") {
                    "برای نزدیک‌ترین‌ها موقعیت مکانی لازم است"
                } else {
                    "هنوز کارتی در این فیلتر نیست"
                }
        )
        // The retry text is shown only for a non-null error. The two fixed empty messages
        // therefore never come with a retry.
        if (error.value != null) {
            Text(
                "تلاش دوباره",
                color = chroma.accent,
                fontSize = 14.sp,
                modifier = Modifier
                    .clickable(onClick = {
                        scope.launch {
                            // Launched in scope so the click handler returns at once. The
                            // arguments are passed in the order loadFeed takes them, and error
                            // sits after cards rather than first as in this composable's
                            // parameters.
                            loadFeed(
                                context,
                                api,
                                loading,
                                ended,
                                selected,
                                categoryId,
                                subcategoryId,
                                geoSource,
                                cards,
                                error,
                                categories,
                                page,
                                gpsLat,
                                gpsLon,
                                filtersVisible,
                                filterScrollAcc,
                                listState,
                                true
                            )
                        }
                    })
                    .padding(bottom = 16.dp)
            )
        }
    }
}
