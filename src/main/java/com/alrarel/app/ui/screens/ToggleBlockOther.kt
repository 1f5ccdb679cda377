/*
 * Toggles a block on another user and copies the blocked state the server returns into blocked and
 * notice.
 */
package com.alrarel.app.ui.screens

import androidx.compose.runtime.MutableState
import com.alrarel.app.data.AlrarelApi

suspend fun toggleBlockOther(
    api: AlrarelApi,
    otherId: Long,
    blocked: MutableState<Boolean>,
    notice: MutableState<String?>,
) {
    // A thrown call or missing data leaves both states unchanged.
    val result = runCatching { api.toggleBlock(otherId) }.getOrNull()?.data
    if (result != null) {
        blocked.value = result.blocked
        notice.value = if (result.blocked) "کاربر مسدود شد" else "مسدودیت برداشته شد"
    }
}
