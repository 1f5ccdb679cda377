/*
 * Builds the footer item that fetches the next page of cards for the current group. MoreItem holds
 * the coroutine scope, the API and the screen's shared mutable states. Each click launches
 * loadJobs in that scope with all of them, so the result reaches the screen through those states.
 * ManualLoadMore is only the clickable outlined label and knows nothing of loading.
 */
package com.alrarel.app.ui.screens

import android.content.Context
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.alrarel.app.data.Card
import com.alrarel.app.data.AlrarelApi
import com.alrarel.app.ui.theme.chroma
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** "بیشتر" footer item; a click loads more cards of the current group. */
internal class MoreItem(
    private val scope: CoroutineScope,
    private val current: JobTile?,
    private val context: Context,
    private val api: AlrarelApi,
    private val query: MutableState<String>,
    private val cards: MutableState<List<Card>>,
    private val ended: MutableState<Boolean>,
    private val loading: MutableState<Boolean>,
    private val info: MutableState<String>,
    private val selected: MutableState<String>,
    private val gpsLat: MutableState<Double?>,
    private val gpsLon: MutableState<Double?>,
    private val page: MutableIntState,
    private val reverse: MutableState<Boolean>,
    private val listState: LazyListState,
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
    ) {
        // The state holders are passed, not their values, so loadJobs can read and update page,
        // cards, loading and the rest while it runs; current may be null and is passed on as is.
        ManualLoadMore { scope.launch { loadJobs(current, context, api, query, cards, ended, loading, info, selected, gpsLat, gpsLon, page, reverse, listState) } }
    }
}

/** The outlined "بیشتر" button that asks for the next page. */
@Composable
internal fun ManualLoadMore(onClick: () -> Unit) {
    // Clip and border use the same 12 dp shape, and clickable comes after clip so the ripple stays
    // inside the rounded corners. Padding comes last, so the vertical 12 dp is part of the tap
    // area.
    Box(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .border(1.dp, chroma.accent, RoundedCornerShape(12.dp))
            .clickable(onClick = onClick)
            .padding(vertical = 12.dp),
        contentAlignment = Alignment.Center,
    ) { Text("بیشتر", fontWeight = FontWeight.Bold, fontSize = 15.sp, color = chroma.accent) }
}
