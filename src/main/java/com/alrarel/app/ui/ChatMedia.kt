/*
 * Draws the chat's voice, attachment and list-helper widgets, and drives voice playback and
 * recording. VoicePlayer holds one MediaPlayer shared by every VoiceMessageBubble and the
 * VoicePreviewBar. Each caller passes a key, and the player's Compose state (current key, playing,
 * loading, duration, position) tells each bubble whether it is the active one and how far its
 * WaveBars should fill. VoiceRecorder records the microphone into the cache and exposes elapsed
 * time and a rolling 30-entry level list as Compose state, the same kinds of values
 * VoiceRecordingBar draws. Its stop() returns the file and a clamped length in seconds, which
 * VoicePreviewBar takes to show and play the file under a preview key. Waveforms of stored
 * messages are not measured but generated from a seed, so a message keeps the same shape on every
 * draw.
 */
package com.alrarel.app.ui

import android.content.Context
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.InsertDriveFile
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import java.io.File
import kotlin.math.min

/**
 * Upper bound in seconds for a recording: VoiceRecordingBar clamps its label and progress to it,
 * and VoiceRecorder.stop caps the returned length at it.
 */
const val VOICE_MAX_SECONDS = 30
const val CHAT_WINDOW_DAYS = 20

private val faDigits = charArrayOf('۰', '۱', '۲', '۳', '۴', '۵', '۶', '۷', '۸', '۹')

/**
 * Only ASCII '0'..'9' are swapped, using the char offset from '0' as the index into faDigits;
 * every other character, such as ':' or letters, passes through unchanged.
 */
fun String.toFaDigits(): String =
    this.map { if (it in '0'..'9') faDigits[it - '0'] else it }.joinToString("")

fun formatVoiceTime(seconds: Int): String {
    // Negative input is shown as zero, so -5 formats as 0:00 rather than a negative minute.
    val s = seconds.coerceAtLeast(0)
    // Minutes are not padded and seconds are padded to two digits before the digit swap: 75 gives
    // "1:15", 605 gives "10:05", each then rendered in the faDigits characters.
    return String.format("%d:%02d", s / 60, s % 60).toFaDigits()
}

/** تشخیص پیام صوتی: از ستون type یا پسوند فایل */
fun isVoiceMessage(url: String?, type: String?): Boolean {
    // A null type counts as empty, and the comparison is case-insensitive, so "Audio/MP4" matches
    // through its lowercased "audio/" prefix.
    val t = (type ?: "").lowercase()
    if (t == "voice" || t == "audio" || t.startsWith("audio/")) return true
    // The query string is cut off before checking the extension, so ".../a.OGG?token=x" becomes
    // ".../a.ogg" and is treated as voice.
    val u = (url ?: "").substringBefore('?').lowercase()
    // A ".webm" URL counts as voice unless the type says "file"; the other listed extensions count
    // whatever the type is.
    return u.endsWith(".m4a") || u.endsWith(".aac") || u.endsWith(".ogg") || u.endsWith(".oga") ||
        u.endsWith(".opus") || u.endsWith(".mp3") || u.endsWith(".wav") ||
        (u.endsWith(".webm") && t != "file")
}

/**
 * Deterministic pseudo-random bar heights: the same seed and bar count always give the same list,
 * so a bubble's waveform does not change between recompositions or list scrolls.
 */
private fun waveformFor(seed: Long, bars: Int): List<Float> {
    // The seed is mixed with a constant and masked to its low 32 bits to form the starting state
    // of the generator.
    var value = (seed xor 0x5DEECE66DL) and 0xFFFFFFFFL
    return List(bars) { i ->
        value = (value * 1103515245 + 12345) and 0x7FFFFFFF
        // base lies in [0, 0.78): for example a state ending in 500 gives 0.5 * 0.78 = 0.39.
        val base = (value % 1000) / 1000f * 0.78f
        // A sine over about 2.2 half-cycles across the bars, phase-shifted by seed % 7, scales
        // heights between 0.1 and 1.0 so the bars rise and fall as a wave instead of pure noise.
        val shape = 0.55f + 0.45f * kotlin.math.sin((i.toFloat() / bars) * Math.PI.toFloat() * 2.2f + (seed % 7))
        (base * shape + 0.22f).coerceIn(0.18f, 1f)
    }
}

/**
 * Lays out one weighted bar per level, each filling that fraction of the row height, and colours
 * the leading share given by progress as played; a tap is reported through onSeek only when onSeek
 * is not null.
 */
@Composable
private fun WaveBars(
    levels: List<Float>,
    progress: Float,
    playedColor: Color,
    idleColor: Color,
    modifier: Modifier = Modifier,
    onSeek: ((Float) -> Unit)? = null
) {
    // The layout direction goes to the tap handler and is also a pointerInput key, so the gesture
    // detector restarts when the direction or the bar count changes.
    val isRtl = LocalLayoutDirection.current == LayoutDirection.Rtl
    // the tap handler outlives recompositions, so it must read the latest callback
    val currentOnSeek by rememberUpdatedState(onSeek)
    Row(
        modifier = modifier.then(
            if (onSeek != null) Modifier.pointerInput(levels.size, isRtl) {
                // TapSeekHandler receives the pointer scope, a lambda that forwards to the latest
                // onSeek, and the RTL flag.
                detectTapGestures(onTap = TapSeekHandler(this, { currentOnSeek?.invoke(it) }, isRtl))
            } else Modifier
        ),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(2.dp)
    ) {
        // The number of played bars is truncated: with 30 bars and progress 0.5, bars 0..14 use
        // playedColor; with progress 0.99 only 29 are filled.
        val filled = (levels.size * progress).toInt()
        levels.forEachIndexed { idx, level ->
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight(level)
                    .clip(RoundedCornerShape(2.dp))
                    .background(if (idx < filled) playedColor else idleColor)
            )
        }
    }
}

/**
 * One incoming or outgoing voice message bound to the shared VoicePlayer by key; only the bubble
 * whose key equals player.currentKey shows loading, pause or live position, and all others show a
 * play icon and the stored duration.
 */
@Composable
fun VoiceMessageBubble(
    key: String,
    url: String,
    durationSec: Int?,
    mine: Boolean,
    player: VoicePlayer,
    seed: Long,
    avatarUrl: String? = null,
    avatarName: String? = null
) {
    // Outgoing and incoming messages get different accent colours, reused for the avatar gradient,
    // the play button and the played bars.
    val bubble = if (mine) Color(0xFF128C7E) else Color(0xFF2563EB)
    val active = player.currentKey == key
    val playing = active && player.isPlaying
    val loading = active && player.isLoading
    // Thirty bars per bubble, regenerated only when the seed changes.
    val levels = remember(seed) { waveformFor(seed, 30) }
    // The live player duration wins once known, rounded to the nearest second: 12,400 ms gives
    // (12,400 + 500) / 1000 = 12. Otherwise the stored durationSec is used, and a missing or
    // non-positive value shows 0:00.
    val total = when {
        active && player.durationMs > 0 -> (player.durationMs + 500) / 1000
        (durationSec ?: 0) > 0 -> durationSec ?: 0
        else -> 0
    }
    // While this bubble plays, the label counts up from the truncated position (3,900 ms shows
    // 0:03); at position 0, including before start and after completion, it shows the total
    // instead.
    val shown = if (active && player.positionMs > 0) (player.positionMs / 1000) else total

    Row(
        modifier = Modifier.width(270.dp).padding(vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // آواتار فرستنده + نشانگر میکروفون
        Box(modifier = Modifier.size(46.dp), contentAlignment = Alignment.TopStart) {
            Box(
                modifier = Modifier
                    .size(46.dp)
                    .clip(CircleShape)
                    .background(
                        Brush.linearGradient(listOf(bubble.copy(alpha = 0.85f), bubble.copy(alpha = 0.55f)))
                    ),
                contentAlignment = Alignment.Center
            ) {
                // A remote avatar is shown when a non-blank URL is given; otherwise the first
                // character of the trimmed name is drawn, falling back to the fixed letter when
                // the name is null or blank.
                if (!avatarUrl.isNullOrBlank()) {
                    AsyncImage(
                        model = avatarUrl,
                        contentDescription = avatarName,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop
                    )
                } else {
                    val initial = (avatarName ?: "ک").trim().take(1).ifBlank { "ک" }
                    Text(text = initial, color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                }
            }
            // The small microphone badge gets a white ring by clipping to a circle, painting
            // white, padding 2 dp, then clipping and painting the accent colour inside.
            Box(
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .size(18.dp)
                    .clip(CircleShape)
                    .background(Color.White)
                    .padding(2.dp)
                    .clip(CircleShape)
                    .background(bubble),
                contentAlignment = Alignment.Center
            ) {
                Icon(Icons.Filled.Mic, null, Modifier.size(11.dp), tint = Color.White)
            }
        }

        // دکمه پخش
        Box(
            modifier = Modifier
                .size(42.dp)
                .clip(CircleShape)
                .background(Brush.linearGradient(listOf(bubble, bubble.copy(alpha = 0.78f))))
                .clickable { player.toggle(key, url) },
            contentAlignment = Alignment.Center
        ) {
            // Loading is checked before playing, so the spinner shows while the active player is
            // still preparing.
            when {
                loading -> CircularProgressIndicator(
                    modifier = Modifier.size(20.dp),
                    color = Color.White,
                    strokeWidth = 2.dp
                )
                playing -> Icon(Icons.Filled.Pause, "توقف", tint = Color.White)
                else -> Icon(Icons.Filled.PlayArrow, "پخش", tint = Color.White)
            }
        }

        // موج + زمان
        Column(modifier = Modifier.weight(1f)) {
            // Tapping the waveform seeks only when this bubble is active, because seek needs the
            // player to hold this key and a known duration; a tap on an inactive bubble starts its
            // playback instead.
            WaveBars(
                levels = levels,
                progress = player.progressFor(key),
                playedColor = bubble,
                idleColor = bubble.copy(alpha = 0.28f),
                modifier = Modifier.fillMaxWidth().height(28.dp),
                onSeek = { fraction ->
                    if (active) player.seek(key, fraction) else player.toggle(key, url)
                }
            )
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                Icon(Icons.Filled.Mic, null, Modifier.size(13.dp), tint = bubble)
                Text(
                    text = formatVoiceTime(shown),
                    color = Color(0x99000000),
                    fontSize = 11.sp,
                    modifier = Modifier.padding(start = 3.dp)
                )
            }
        }
    }
}

/**
 * Recording controls: a thin progress strip, a blinking dot, elapsed and maximum time, rolling
 * level bars, and cancel, stop-and-preview and send buttons whose effects belong entirely to the
 * callbacks.
 */
@Composable
fun VoiceRecordingBar(elapsedMs: Long, levels: List<Float>, onCancel: () -> Unit, onStop: () -> Unit, onSend: () -> Unit) {
    // The dot's alpha swings between 1 and 0.25 over 600 ms and reverses, giving a continuous
    // blink while the bar is shown.
    val blink = rememberInfiniteTransition(label = "rec")
    val dotAlpha by blink.animateFloat(
        initialValue = 1f, targetValue = 0.25f,
        animationSpec = infiniteRepeatable(tween(600), RepeatMode.Reverse),
        label = "recDot"
    )
    // Only the displayed values are clamped: past 30 s the label stays at 0:30 of 0:30 and the
    // progress strip stays full; at 15,000 ms the strip is 15,000 / 30,000 = half width.
    val sec = min((elapsedMs / 1000).toInt(), VOICE_MAX_SECONDS)
    val progress = (elapsedMs / (VOICE_MAX_SECONDS * 1000f)).coerceIn(0f, 1f)

    Column(modifier = Modifier.fillMaxWidth().background(Color(0xFFF0F2F5)), horizontalAlignment = Alignment.Start) {
        Box(modifier = Modifier.fillMaxWidth().height(3.dp).background(Color(0x22EF4444)), contentAlignment = Alignment.TopStart) {
            Box(modifier = Modifier.fillMaxWidth(progress).fillMaxHeight().background(Color(0xFFEF4444)))
        }
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            RoundIcon(Icons.Filled.Delete, "لغو ضبط", Color(0xFFEF4444), Color(0x1AEF4444), onCancel)
            Box(modifier = Modifier.size(10.dp).graphicsLayer { alpha = dotAlpha }.clip(CircleShape).background(Color(0xFFEF4444)))
            Text(
                text = "${formatVoiceTime(sec)} / ${formatVoiceTime(VOICE_MAX_SECONDS)}",
                color = Color(0xFF111827),
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold
            )
            // Progress 1 paints every level in the strong colour, since live levels have no played
            // part; no onSeek is given, so these bars ignore taps.
            WaveBars(levels, 1f, Color(0xFFEF4444), Color(0x33EF4444), Modifier.weight(1f).height(26.dp))
            RoundIcon(Icons.Filled.Stop, "توقف و پیش‌نمایش", Color(0xFF374151), Color(0x14000000), onStop)
            RoundIcon(Icons.AutoMirrored.Filled.Send, "ارسال ویس", Color.White, Color(0xFF00A884), onSend)
        }
    }
}

/**
 * Lets the user hear a finished recording before sending; it plays the local file through the
 * shared player under a "preview:" key, so it cannot collide with a message key and starting it
 * stops any bubble.
 */
@Composable
fun VoicePreviewBar(file: File, durationSec: Int, player: VoicePlayer, onDelete: () -> Unit, onSend: () -> Unit) {
    val key = "preview:${file.name}"
    val active = player.currentKey == key
    val playing = active && player.isPlaying
    // 34 bars seeded from the file name's hash, so the preview keeps one shape while the same file
    // is shown.
    val levels = remember(file.name) { waveformFor(file.name.hashCode().toLong(), 34) }
    // Same rule as the bubbles: the position is shown while this preview is active and past zero,
    // otherwise the recorded length.
    val shown = if (active && player.positionMs > 0) (player.positionMs / 1000) else durationSec

    Row(
        modifier = Modifier.fillMaxWidth().background(Color(0xFFF0F2F5)).padding(horizontal = 10.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        RoundIcon(Icons.Filled.Delete, "حذف ویس", Color(0xFFEF4444), Color(0x1AEF4444), onDelete)
        RoundIcon(
            if (playing) Icons.Filled.Pause else Icons.Filled.PlayArrow,
            if (playing) "توقف" else "پخش",
            Color.White, Color(0xFF2563EB)
        ) { player.toggle(key, file.absolutePath) }
        // Taps seek only while the preview is the active key; before playback starts they are
        // ignored.
        WaveBars(levels, player.progressFor(key), Color(0xFF2563EB), Color(0x332563EB), Modifier.weight(1f).height(26.dp)) { fraction ->
            if (active) player.seek(key, fraction)
        }
        Text(text = formatVoiceTime(shown), color = Color(0xFF374151), fontSize = 12.sp)
        RoundIcon(Icons.AutoMirrored.Filled.Send, "ارسال ویس", Color.White, Color(0xFF00A884), onSend)
    }
}

@Composable
private fun RoundIcon(vector: ImageVector, label: String, tint: Color, bg: Color, onClick: () -> Unit) {
    Box(
        modifier = Modifier.size(40.dp).clip(CircleShape).background(bg).clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Icon(vector, label, modifier = Modifier.size(21.dp), tint = tint)
    }
}

/**
 * A bottom panel that expands upward and fades while visible changes; it never hides itself, so
 * the close icon and the four options only call the given callbacks and the caller decides whether
 * visible turns false.
 */
@Composable
fun ChatAttachSheet(
    visible: Boolean,
    onImage: () -> Unit,
    onCamera: () -> Unit,
    onFile: () -> Unit,
    onVoice: () -> Unit,
    onClose: () -> Unit
) {
    AnimatedVisibility(
        visible = visible,
        enter = expandVertically(expandFrom = Alignment.Bottom) + fadeIn(),
        exit = shrinkVertically(shrinkTowards = Alignment.Bottom) + fadeOut()
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().background(Color.White).padding(horizontal = 12.dp, vertical = 12.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                Text(
                    text = "ارسال پیوست",
                    color = Color(0xFF374151),
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.weight(1f)
                )
                // The Close icon clips to a circle before becoming clickable, so the ripple is
                // round, and pads after clickable, so the 28 dp touch target is larger than the
                // drawn glyph.
                Icon(
                    Icons.Filled.Close, "بستن",
                    modifier = Modifier.size(28.dp).clip(CircleShape).clickable(onClick = onClose).padding(4.dp),
                    tint = Color(0xFF9CA3AF)
                )
            }
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = 10.dp),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.Top
            ) {
                AttachOption(Icons.Filled.Image, "گالری", listOf(Color(0xFF8B5CF6), Color(0xFFC084FC)), onImage)
                AttachOption(Icons.Filled.CameraAlt, "دوربین", listOf(Color(0xFFEC4899), Color(0xFFF472B6)), onCamera)
                AttachOption(Icons.Filled.InsertDriveFile, "فایل", listOf(Color(0xFF2563EB), Color(0xFF60A5FA)), onFile)
                AttachOption(Icons.Filled.Mic, "ویس", listOf(Color(0xFFEF4444), Color(0xFFF97316)), onVoice)
            }
        }
    }
}

@Composable
private fun AttachOption(vector: ImageVector, label: String, colors: List<Color>, onClick: () -> Unit) {
    Column(
        modifier = Modifier.clip(RoundedCornerShape(12.dp)).clickable(onClick = onClick).padding(6.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Box(
            modifier = Modifier
                .size(54.dp)
                .clip(CircleShape)
                .background(Brush.linearGradient(colors)),
            contentAlignment = Alignment.Center
        ) {
            Icon(vector, label, modifier = Modifier.size(26.dp), tint = Color.White)
        }
        Text(text = label, color = Color(0xFF4B5563), fontSize = 12.sp, modifier = Modifier.padding(top = 6.dp))
    }
}

// ===== جداکننده روز در گفتگو =====

@Composable
fun ChatDayChip(label: String) {
    Box(
        modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = label,
            color = Color(0xFF54656F),
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier
                .clip(RoundedCornerShape(10.dp))
                .background(Color(0xE6FFFFFF))
                .padding(horizontal = 12.dp, vertical = 5.dp)
        )
    }
}

/**
 * While loading, the row shows a spinner and its click is disabled, so repeated taps cannot
 * trigger onClick again until loading turns false.
 */
@Composable
fun ChatLoadMoreRow(loading: Boolean, onClick: () -> Unit) {
    Box(
        modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
        contentAlignment = Alignment.Center
    ) {
        Row(
            modifier = Modifier
                .clip(RoundedCornerShape(16.dp))
                .background(Color(0xE6FFFFFF))
                .clickable(enabled = !loading, onClick = onClick)
                .padding(horizontal = 14.dp, vertical = 7.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            if (loading) {
                CircularProgressIndicator(modifier = Modifier.size(14.dp), color = Color(0xFF00A884), strokeWidth = 2.dp)
            }
            Text(
                text = if (loading) "در حال بارگذاری بیشتر..." else "بارگذاری بیشتر...",
                color = Color(0xFF00A884),
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold
            )
        }
    }
}

// ===== پخش و ضبط ویس =====

/**
 * One player for every voice bubble and the preview: starting another key stops the current one.
 * Its fields are Compose state, so the bubbles follow it.
 */
class VoicePlayer {
    /**
     * Key of the message whose player is set up, from the start of loading until stop(); null when
     * nothing is loaded.
     */
    var currentKey by mutableStateOf<String?>(null)
        private set
    var isPlaying by mutableStateOf(false)
        private set
    var isLoading by mutableStateOf(false)
        private set
    /**
     * Duration and position are in milliseconds; both are 0 until the prepared callback reports a
     * duration, and stop() resets them.
     */
    var durationMs by mutableIntStateOf(0)
        private set
    var positionMs by mutableIntStateOf(0)
        private set

    /**
     * Only one MediaPlayer exists at a time; every listener compares against this field to drop
     * events from a player that has since been replaced.
     */
    private var player: MediaPlayer? = null
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Polls the position every 200 ms on the main thread; the loop ends on its own once the player
     * is gone or isPlaying is false, so pausing needs no explicit removal.
     */
    private val tick = object : Runnable {
        override fun run() {
            val p = player ?: return
            if (!isPlaying) return
            // If reading the position throws, the last known position is kept.
            positionMs = runCatching { p.currentPosition }.getOrDefault(positionMs)
            handler.postDelayed(this, 200)
        }
    }

    /** Plays [url] under [key], or pauses / resumes it when [key] is the current one. */
    fun toggle(key: String, url: String) {
        val current = player
        if (key == currentKey && current != null) {
            // Taps on the same key are ignored while it is still preparing, because start() on an
            // unprepared MediaPlayer is not allowed.
            if (isLoading) return
            if (isPlaying) {
                current.pause(); isPlaying = false
            } else {
                current.start(); isPlaying = true; handler.post(tick)
            }
            return
        }
        // A different key, or no player, always tears down the old player first, so a second
        // bubble's tap stops the first one.
        stop()
        val mp = MediaPlayer()
        player = mp
        currentKey = key
        isLoading = true
        runCatching {
            mp.setOnPreparedListener {
                // Ignores a late prepared event from a player that a newer toggle or stop() has
                // already replaced.
                if (player !== it) return@setOnPreparedListener
                isLoading = false
                // A negative duration, reported for streams of unknown length, becomes 0, which
                // leaves seek and progress disabled.
                durationMs = it.duration.coerceAtLeast(0)
                it.start(); isPlaying = true; handler.post(tick)
            }
            mp.setOnCompletionListener {
                if (player !== it) return@setOnCompletionListener
                // Finishing resets the position to 0, so the label returns to the total and the
                // bars empty; the player stays current, so the next tap resumes from the start.
                isPlaying = false; positionMs = 0
            }
            // Any playback error releases everything; returning true marks the error as handled,
            // so MediaPlayer does not also call the completion listener.
            mp.setOnErrorListener { _, _, _ -> stop(); true }
            mp.setDataSource(url)
            // Preparation runs in the background and ends in the prepared listener above; a
            // failure before this point, such as a bad data source, is caught and undone with
            // stop().
            mp.prepareAsync()
        }.onFailure { stop() }
    }

    /** Moves the current key's playback to [fraction] of its length. */
    fun seek(key: String, fraction: Float) {
        val p = player ?: return
        if (key != currentKey || durationMs <= 0) return
        // The fraction is clamped to 0..1, then scaled: 12,000 ms at 0.25 seeks to 3,000 ms.
        val to = (durationMs * fraction.coerceIn(0f, 1f)).toInt()
        runCatching { p.seekTo(to) }
        // The position is set at once so the bars and label move without waiting for the next 200
        // ms tick; it is set even if seekTo threw.
        positionMs = to
    }

    /**
     * Any key other than the current one reads 0, so only the active bubble shows played bars;
     * 3,000 of 12,000 ms gives 0.25.
     */
    fun progressFor(key: String): Float =
        if (key == currentKey && durationMs > 0) (positionMs.toFloat() / durationMs).coerceIn(0f, 1f) else 0f

    fun stop() {
        // The tick is removed before release so a pending tick cannot read a released player.
        handler.removeCallbacks(tick)
        // stop() can throw in some player states, so it is guarded, while release() is always
        // called.
        player?.let { runCatching { it.stop() }; it.release() }
        player = null
        currentKey = null; isPlaying = false; isLoading = false; durationMs = 0; positionMs = 0
    }
}

/** Records one voice message at a time into the cache, with its elapsed time and live levels. */
class VoiceRecorder(private val context: Context) {
    /**
     * Milliseconds since start, updated by the tick rather than continuously.
     */
    var elapsedMs by mutableLongStateOf(0L)
        private set
    /**
     * Always 30 entries; 0.18 is the floor height, so silence still draws visible bars.
     */
    var levels by mutableStateOf(List(30) { 0.18f })
        private set

    private var recorder: MediaRecorder? = null
    private var file: File? = null
    private var startedAt = 0L
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Every 100 ms it refreshes the elapsed time and shifts the level list while a recorder
     * exists; after stop or cancel clear the field, the next run returns without rescheduling.
     */
    private val tick = object : Runnable {
        override fun run() {
            val r = recorder ?: return
            elapsedMs = SystemClock.elapsedRealtime() - startedAt
            // maxAmplitude gives the peak since the previous call, so each entry reflects the last
            // 100 ms; a failed read counts as silence.
            val amp = runCatching { r.maxAmplitude }.getOrDefault(0)
            // The oldest level is dropped and the newest appended, keeping 30 entries; a peak of
            // 16,383 gives about 0.5, and anything under about 5,900 is raised to 0.18.
            levels = levels.drop(1) + (amp / 32767f).coerceIn(0.18f, 1f)
            handler.postDelayed(this, 100)
        }
    }

    /** False when the microphone can't be opened. */
    fun start(): Boolean {
        // Any unfinished recording is discarded first, so only one recording runs at a time.
        cancel()
        val out = File(context.cacheDir, "voice-${System.currentTimeMillis()}.m4a")
        @Suppress("DEPRECATION")
        val r = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(context) else MediaRecorder()
        return runCatching {
            // MediaRecorder requires this order: source, then output format, then encoder and its
            // settings, then output file, prepare and start; a call out of order throws.
            r.setAudioSource(MediaRecorder.AudioSource.MIC)
            r.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            r.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            r.setAudioEncodingBitRate(64_000)
            r.setAudioSamplingRate(44_100)
            r.setOutputFile(out.absolutePath)
            r.prepare()
            r.start()
            // State changes only after start succeeds, so a failed start leaves the recorder
            // fields empty.
            recorder = r; file = out
            startedAt = SystemClock.elapsedRealtime(); elapsedMs = 0L
            levels = List(30) { 0.18f }
            handler.post(tick)
            true
        }.getOrElse { r.release(); out.delete(); false }
    }

    /** The recorded file and its length in seconds (capped at the limit); null when nothing usable was recorded. */
    fun stop(): Pair<File, Int>? {
        val r = recorder ?: return null
        val f = file
        handler.removeCallbacks(tick)
        // Elapsed time is taken before stopping, so the cost of stop() is not counted.
        val ms = SystemClock.elapsedRealtime() - startedAt
        // MediaRecorder.stop throws when no valid audio was captured, for example right after
        // start; that case, like a missing or empty file, deletes the file and returns null.
        val ok = runCatching { r.stop() }.isSuccess
        r.release()
        recorder = null; file = null
        if (!ok || f == null || !f.exists() || f.length() == 0L) {
            f?.delete(); return null
        }
        // Length is rounded to the nearest second and clamped to 1..30: 2,400 ms gives 2, 300 ms
        // gives 0 and is raised to 1, 45,000 ms is capped at 30.
        return f to ((ms + 500) / 1000).toInt().coerceIn(1, VOICE_MAX_SECONDS)
    }

    /**
     * Stops without returning anything: the file is deleted, the elapsed time reset, and the last
     * levels kept.
     */
    fun cancel() {
        val r = recorder ?: return
        handler.removeCallbacks(tick)
        runCatching { r.stop() }
        r.release()
        file?.delete()
        recorder = null; file = null; elapsedMs = 0L
    }
}
