/*
 * Draws a bold, centered, full-width row in the accent colour. A tap launches a coroutine in the
 * supplied scope that calls load with reset set to false. Every state holder and callback given at
 * construction reaches load unchanged, so paging state is shared with other holders of the same
 * objects.
 */
package com.alrarel.app.ui.screens

import android.content.Context

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.alrarel.app.data.AlrarelApi
import com.alrarel.app.data.InboxItem
import com.alrarel.app.ui.theme.chroma

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** The "more" row at the end of the list; tapping it loads the next page. */
internal class MoreButtonItem(
    private val scope: CoroutineScope,
    private val context: Context,
    private val onUnread: (Int) -> Unit,
    private val api: AlrarelApi,
    private val loading: MutableState<Boolean>,
    private val ended: MutableState<Boolean>,
    private val items: MutableState<List<InboxItem>>,
    private val unread: MutableIntState,
    private val error: MutableState<String?>,
    private val offset: MutableIntState,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // clickable comes before padding in the modifier chain, so the 12dp padding lies inside
        // the tap area.
        Text(
            "بیشتر",
            modifier = Modifier.fillMaxWidth().clickable {
                // Click handlers cannot suspend, so load runs in a coroutine from the given scope,
                // and cancelling that scope cancels a pending load.
                scope.launch {
                    // Arguments are passed by name, so their order need not follow load's
                    // parameters.
                    load(
                        context,

                        reset = false,

                        onUnread = onUnread,

                        api = api,

                        loading = loading,

                        ended = ended,

                        items = items,

                        unread = unread,

                        error = error,

                        offset = offset,
                    )
                }
            }.padding(12.dp),
            color = chroma.accent,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
        )
    }
}
