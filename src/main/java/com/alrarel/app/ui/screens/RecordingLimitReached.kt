/*
 * Ends a voice recording that has hit its length limit. It calls finishRecording with playAfter =
 * false, passing every recording, upload and chat state that function needs, and then sets a
 * notice for the user.
 */
package com.alrarel.app.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.alrarel.app.data.AlrarelApi
import com.alrarel.app.data.ChatMessage
import com.alrarel.app.data.ChatSocket
import com.alrarel.app.data.Conversation
import com.alrarel.app.ui.VoicePlayer
import com.alrarel.app.ui.VoiceRecorder
import java.io.File
import kotlinx.coroutines.CoroutineScope

internal suspend fun recordingLimitReached(
    recorder: VoiceRecorder,
    recordingState: MutableState<Boolean>,
    noticeState: MutableState<String?>,
    voicePlayer: VoicePlayer,
    scope: CoroutineScope,
    uploadingState: MutableState<Boolean>,
    api: AlrarelApi,
    replyToState: MutableState<ChatMessage?>,
    socket: ChatSocket,
    headerState: MutableState<Conversation>,
    conversation: Conversation,
    context: Context,
    messagesState: MutableState<List<ChatMessage>>,
    stickToBottomState: MutableState<Boolean>,
    pendingVoiceState: MutableState<Pair<File, Int>?>,
) {
    finishRecording(
        recorder, recordingState, noticeState, voicePlayer, scope, uploadingState,
        api, replyToState, socket, headerState, conversation, context, messagesState,
        stickToBottomState, pendingVoiceState, playAfter = false,
    )
    // Written after finishRecording returns, so this text replaces any notice that call left in
    // noticeState.
    noticeState.value = "حداکثر زمان ویس ۳۰ ثانیه است"
}
