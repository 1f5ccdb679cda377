package com.alrarel.app.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import com.alrarel.app.data.SearchProfile
import com.alrarel.app.ui.GlassCard

private class SearchProfileItem(
    private val items: List<SearchProfile>,
    private val onOpenProfile: (SearchProfile) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Index must be within items, or this throws.
        val profile = items[index]
        GlassCard(
            modifier = Modifier.fillMaxWidth(),
            onClick = remember(onOpenProfile, profile) { { onOpenProfile(profile) } }
        ) { SearchProfileContent(profile) }
    }
}
