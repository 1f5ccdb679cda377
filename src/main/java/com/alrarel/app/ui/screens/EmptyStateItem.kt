package com.alrarel.app.ui.screens

import android.content.Context

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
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
 * Holds the screen's state holders so the retry can pass them unchanged to load.
 */
class EmptyStateItem(
    private val error: MutableState<String?>,
    private val selected: MutableState<String>,
    private val scope: CoroutineScope,
    private val context: Context,
    private val api: AlrarelApi,
    private val loading: MutableState<Boolean>,
    private val ended: MutableState<Boolean>,
    private val categoryId: MutableState<Long?>,
    private val subcategoryId: MutableState<Long?>,
    private val geoSource: MutableState<String>,
    private val cards: MutableState<List<Card>>,
    private val categories: MutableState<List<Category>>,
    private val page: MutableIntState,
    private val gpsLat: MutableState<Double?>,
    private val gpsLon: MutableState<Double?>,
    private val filtersVisible: MutableState<Boolean>,
    private val filterScrollAcc: MutableFloatState,
    private val listState: LazyListState
) : @Composable LazyItemScope.() -> Unit {

    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // A non-null error replaces the empty hint. Otherwise the "distance" sort gets its own
            // hint and every other sort gets the generic one. Reading error.value and
            // selected.value here makes the item recompose when either changes.
            EmptyHint(
                text = error.value
                    ?: if (selected.value == "distance") {
                        "برای نزدیک‌ترین‌ها موقعیت مکانی لازم است"
                    } else {
                        "هنوز کارتی در این فیلتر نیست"
                    }
            )
            // Retry appears only while an error is set; a plain empty result offers none.
            if (error.value != null) {
                Text(
                    "تلاش دوباره",
                    color = chroma.accent,
                    fontSize = 14.sp,
                    modifier = Modifier
                        .clickable(onClick = {
                            scope.launch {
                                // Runs inside scope.launch, so the click returns at once. Each tap
                                // starts a new coroutine, and nothing here stops repeated taps
                                // from overlapping. The same state holders are passed, so results
                                // land in the shared screen state.
                                load(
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
}
