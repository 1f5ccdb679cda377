/*
 * Shows one user's followers, or the users they follow, as a paged scrolling list. The offset
 * state drives loading: a LaunchedEffect keyed on it fetches 20 users from that position and
 * appends them. The "more" button sets offset to the number of users already shown, which restarts
 * the effect. hasMore and loaded decide whether the button and the empty hint appear, and tapping
 * a row passes the user's id to onOpenProfile.
 */
package com.alrarel.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.alrarel.app.data.AlrarelApi
import com.alrarel.app.data.FollowUser
import com.alrarel.app.ui.Avatar
import com.alrarel.app.ui.EmptyHint
import com.alrarel.app.ui.ScreenHeader
import com.alrarel.app.ui.VerifiedNameRow
import com.alrarel.app.ui.theme.chroma

/** The users following [userId] (or, with [following], the ones it follows), 20 a page; a tap opens the profile. */
@Composable
internal fun FollowListScreen(
    api: AlrarelApi,
    userId: Long,
    following: Boolean,
    onBack: () -> Unit,
    onOpenProfile: (Long) -> Unit,
) {
    val users = remember { mutableStateOf<List<FollowUser>>(emptyList()) }
    // Starts true so nothing is hidden before the first answer. After each load it follows the
    // server's hasMore.
    val hasMore = remember { mutableStateOf(true) }
    // Stays false until the first load ends, so the empty hint does not appear before any answer.
    val loaded = remember { mutableStateOf(false) }
    // Each load asks for the block after the users already shown.
    val offset = remember { mutableStateOf(0) }
    // Keyed on offset, so it runs once on entry with offset 0 and again each time the button
    // changes offset.
    LaunchedEffect(offset.value) {
        val data = runCatching {
            if (following) api.following(userId, offset.value, 20).data else api.followers(userId, offset.value, 20).data
        }.getOrNull()
        // Pages are appended, not replaced. A failed request adds nothing, but the effect still
        // reaches the lines below.
        if (data != null) users.value = users.value + data.users
        // A failed request reads as no more pages, which hides the button.
        hasMore.value = data?.hasMore == true
        loaded.value = true
    }

    Column(Modifier.fillMaxSize()) {
        ScreenHeader(if (following) "دنبال‌شده‌ها" else "دنبال‌کننده‌ها", onBack)
        if (loaded.value && users.value.isEmpty()) EmptyHint("فهرست خالی است")
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            users.value.forEach { u ->
                Row(
                    Modifier.fillMaxWidth().clickable { onOpenProfile(u.userId) }.padding(horizontal = 16.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    Avatar(u.profileImage, u.displayName, 44)
                    Column(Modifier.weight(1f)) {
                        VerifiedNameRow(u.isVerified, 14.dp) {
                            // Falls back to the username when displayName is null, and to an empty
                            // name when both are null.
                            Text(u.displayName ?: u.username.orEmpty(), color = chroma.text, fontWeight = FontWeight.Bold)
                        }
                        if (!u.username.isNullOrBlank()) Text("@${u.username}", color = chroma.muted, fontSize = 12.sp)
                    }
                    if (u.isFollowing) Text("دنبال می‌کنید", color = chroma.accent, fontSize = 12.sp)
                }
            }
            // The next block starts after the users already shown.
            if (hasMore.value && users.value.isNotEmpty()) {
                // For example, after two full pages users holds 40, so offset becomes 40 and the
                // next request asks for users 40 to 59.
                SmallBtn("بیشتر", chroma.accent, Modifier.padding(16.dp)) { offset.value = users.value.size }
            }
        }
    }
}
