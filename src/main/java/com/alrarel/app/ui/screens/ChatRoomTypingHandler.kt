/*
 * Handles typing events from other users. It sets typingState from the payload and, while typing
 * is true, starts a job that clears the flag after a delay.
 */
package com.alrarel.app.ui.screens

import androidx.compose.runtime.MutableState
import com.alrarel.app.data.Conversation
import com.alrarel.app.data.Session
import com.alrarel.app.data.optTruthy
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONObject

internal class ChatRoomTypingHandler(
    private val conversation: Conversation,
    private val session: Session,
    private val scope: CoroutineScope,
    private val typingState: MutableState<Boolean>,
    private val incomingTypingJobState: MutableState<Job?>,
) : (JSONObject) -> Unit {
    override fun invoke(payload: JSONObject) {
        val conversationId = payload.optLong("conversation_id")
        val userId = payload.optLong("user_id")
        // A conversation_id of 0, including a missing one, counts as this conversation; events
        // from the session's own user are ignored.
        if ((conversationId == 0L || conversationId == conversation.id) && userId != session.userId) {
            val typing = payload.optTruthy("typing")
            typingState.value = typing
            // Cancelling the previous job restarts the timer on each event, so the flag stays true
            // only while events keep arriving; a false event just stops it.
            incomingTypingJobState.value?.cancel()
            if (typing) {
                incomingTypingJobState.value = scope.launch {
                    resetTypingAfterDelay(typingState)
                }
            }
        }
    }
}
