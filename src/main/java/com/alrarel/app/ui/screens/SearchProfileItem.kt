/*
 * Draws one search-result profile as a tappable glass card: an avatar, the name with its verified
 * mark, and at most one muted subtitle line. The click handler is built by OpenProfileAction and
 * remembered, and a header and a divider are also provided for the profile results.
 */
package com.alrarel.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.alrarel.app.data.SearchProfile
import com.alrarel.app.ui.Avatar
import com.alrarel.app.ui.GlassCard
import com.alrarel.app.ui.VerifiedNameRow
import com.alrarel.app.ui.theme.chroma

/** One profile of the search results; tapping it opens that user's profile. */
@Composable
internal fun ProfileRow(profile: SearchProfile, onOpenProfile: (Long) -> Unit) {
    // Keying remember on onOpenProfile and profile keeps the same action object across
    // recompositions and rebuilds it only when either input changes.
    GlassCard(
        modifier = Modifier.fillMaxWidth(),
        onClick = remember(onOpenProfile, profile) { OpenProfileAction(onOpenProfile, profile) }
    ) { SearchProfileContent(profile) }
}

/** Avatar, name with the verified mark, and the description or address under it. */
@Composable
internal fun SearchProfileContent(profile: SearchProfile) {
    Row(
        Modifier.padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The business name is used whenever it is non-null, and the display name only when it is
        // null.
        Avatar(profile.profileImage, profile.businessName ?: profile.displayName, 44)
        Column(Modifier.weight(1f)) {
            VerifiedNameRow(profile.isVerified, 14.dp) { ProfileNameText(profile) }
            // A blank description falls back to the address: "  " shows the address, while
            // "Bakery" shows even when an address exists.
            val sub = profile.businessDescription?.takeIf { it.isNotBlank() } ?: profile.address
            // When the address is also null or blank, no subtitle is drawn, so the row shows only
            // the name.
            if (!sub.isNullOrBlank()) {
                Text(sub, color = chroma.muted, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}

/** Title over the profile results. */
@Composable
internal fun ProfilesHeader() {
    Text("صفحه‌های شخصی", color = chroma.text, fontSize = 14.sp, fontWeight = FontWeight.Bold)
}

/** Rule between the profile results and the cards. */
@Composable
internal fun ProfilesFooter() {
    HorizontalDivider(color = chroma.line)
}
