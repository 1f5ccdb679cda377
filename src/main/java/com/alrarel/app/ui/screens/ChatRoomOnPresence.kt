package com.alrarel.app.ui.screens

import androidx.compose.runtime.MutableState
import com.alrarel.app.data.Conversation
import com.alrarel.app.data.optTruthy
import org.json.JSONObject

/**
 * Socket handler for "presence" events. Updates the
 * conversation header's online flag in-place if the user_id
 * matches the other peer.
 */
class ChatRoomOnPresence(
    private val header: MutableState<Conversation>,
) : (JSONObject) -> Unit {
    override fun invoke(payload: JSONObject) {
        // Without a known peer there is nothing to update.
        val other = header.value.otherUser ?: return
        val uid = payload.optLong("user_id")
        // A missing user_id reads as 0, and a missing online flag reads as false; a server 1 reads as online.
        if (uid == other.userId) {
            header.value = header.value.copy(
                otherUser = other.copy(isOnline = payload.optTruthy("online"))
            )
        }
    }
}
