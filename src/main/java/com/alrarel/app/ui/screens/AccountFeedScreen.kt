package com.alrarel.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.alrarel.app.data.AlrarelApi
import com.alrarel.app.data.Card
import com.alrarel.app.ui.EmptyHint
import com.alrarel.app.ui.ScreenHeader
import com.alrarel.app.ui.theme.chroma

/** The cards the user liked (or, with [following], the cards of the users they follow), 20 a page; a tap opens the card. */
@Composable
internal fun AccountFeedScreen(api: AlrarelApi, following: Boolean, onBack: () -> Unit, onOpenCard: (Card) -> Unit) {
    val scope = rememberCoroutineScope()
    val cards = remember { mutableStateOf<List<Card>>(emptyList()) }
    val error = remember { mutableStateOf<String?>(null) }
    val page = remember { mutableStateOf(1) }
    val hasMore = remember { mutableStateOf(true) }
    val loaded = remember { mutableStateOf(false) }
    LaunchedEffect(page.value) {
        val data = runCatching {
            if (following) api.feedFollowing(page.value).data else api.feedLiked(page.value).data
        }.getOrNull()
        if (data != null) cards.value = cards.value + data.cards
        hasMore.value = data != null && data.page < (data.totalPages ?: 0)
        loaded.value = true
    }

    Column(Modifier.fillMaxSize()) {
        ScreenHeader(if (following) "کارت‌های دنبال‌شده‌ها" else "کارت‌های پسندیده", onBack)
        error.value?.let { Text(it, color = chroma.accent, fontSize = 13.sp) }
        if (loaded.value && cards.value.isEmpty()) EmptyHint("کارتی برای نمایش نیست")
        LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            val list = cards.value
            items(list.size, key = ItemKeyLambda(CardIdSelector, list), contentType = ItemContentTypeLambda(DefaultContentType, list)) { index ->
                ItemContentLambda(list, scope, api, cards, error, onOpenCard)(this, index)
            }
            if (hasMore.value && list.isNotEmpty()) item { SmallBtn("بیشتر", chroma.accent) { page.value += 1 } }
        }
    }
}
