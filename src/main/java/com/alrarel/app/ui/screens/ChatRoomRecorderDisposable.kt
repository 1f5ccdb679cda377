package com.alrarel.app.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import com.alrarel.app.ui.VoicePlayer
import com.alrarel.app.ui.VoiceRecorder

/**
 * DisposableEffect body that cancels any in-flight voice
 * recording and stops playback on screen dispose.
 */
class ChatRoomRecorderDisposable(
    private val recorder: VoiceRecorder,
    private val voicePlayer: VoicePlayer,
) : DisposableEffectResult {
    /**
     * Recording is cancelled first, then playback is stopped. Both calls run on every dispose of
     * the effect.
     */
    override fun dispose() {
        recorder.cancel()
        voicePlayer.stop()
    }
}
