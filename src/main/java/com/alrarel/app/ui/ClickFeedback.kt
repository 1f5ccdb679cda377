package com.alrarel.app.ui

import android.content.Context
import android.media.AudioManager
import android.view.HapticFeedbackConstants
import android.view.View

/**
 * بازخورد کلیک سراسری: ارتعاش لمسی + صدای کلیک سبک. صدا قابل خاموش
 * شدن است (پیش‌فرض روشن؛ ارتعاش همواره فعال).
 */
internal object ClickFeedback {
    private const val PREFS = "click_feedback"
    private const val KEY_SOUND = "sound"

    /**
     * A missing key reads as true, so sound stays on until it is explicitly disabled.
     */
    fun soundEnabled(context: Context): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getBoolean(KEY_SOUND, true)

    fun setSoundEnabled(context: Context, enabled: Boolean) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putBoolean(KEY_SOUND, enabled).apply()
    }

    /** ارتعاش و صدای سراسری یک کلیک. */
    fun perform(view: View) {
        // Haptic feedback runs on every click, before the sound setting is checked.
        view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
        if (soundEnabled(view.context)) {
            val manager = view.context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
            // A failure to play the sound is swallowed, so the click itself is never interrupted.
            runCatching {
                manager?.playSoundEffect(AudioManager.FX_KEY_CLICK, 0.35f)
            }
        }
    }
}
