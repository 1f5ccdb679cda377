/*
 * Shows an app-wide banner while the server is unreachable or the phone is offline.
 * rememberIsOnline turns ConnectivityManager default-network callbacks into Compose state.
 * AppConnectionBanner feeds that state into two effects. One effect probes the server whenever
 * phone connectivity flips; the other re-probes with growing delays while the server stays down. A
 * tap on the banner also probes. The shared checking flag keeps the first effect and taps from
 * starting a second probe while one is already running.
 */
package com.alrarel.app.ui

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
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
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.alrarel.app.data.Network
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Live phone state (push, fast). Listener crashes are contained.
@Composable
fun rememberIsOnline(): Boolean {
    val ctx = LocalContext.current
    // Seeded once for the composable's lifetime; a later ctx change does not reseed it, but the
    // DisposableEffect below re-reads it.
    val state = remember { mutableStateOf(Network.isOnline(ctx)) }
    DisposableEffect(ctx) {
        // Re-check the default network on every change.
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE)
            as? ConnectivityManager
        // Without a ConnectivityManager the value keeps its seed and never updates; an empty
        // onDispose is still required to close the effect.
        if (cm == null) {
            onDispose { }
        } else {
            val cb = object : ConnectivityManager.NetworkCallback() {
                private fun refresh() {
                    val now = Network.isOnline(ctx)
                    // The status is read on the callback's thread, then the write is posted to the
                    // main executor so the Compose state changes on the main thread.
                    ctx.mainExecutor.execute { state.value = now }
                }
                override fun onAvailable(network: android.net.Network) = refresh()
                override fun onLost(network: android.net.Network) = refresh()
                override fun onUnavailable() = refresh()
                override fun onCapabilitiesChanged(
                    network: android.net.Network,
                    networkCapabilities: NetworkCapabilities
                ) = refresh()
            }
            // If registration throws, no updates ever arrive, but the one-off read below still
            // refreshes the value.
            runCatching { cm.registerDefaultNetworkCallback(cb) }
            // Re-reads after registering to catch any change between the initial seed and the
            // registration.
            state.value = Network.isOnline(ctx)
            // Unregistering is also wrapped, since the callback may never have been registered.
            onDispose { runCatching { cm.unregisterNetworkCallback(cb) } }
        }
    }
    return state.value
}

/** Whole-app connectivity banner. Shown with a blinking red dot when
 * there's no internet (phone offline OR server unreachable), otherwise
 * hidden. Tap the bar to re-check. */
@Composable
fun AppConnectionBanner() {
    val onlineState = rememberIsOnline()
    // Server reachability, seeded from Network.isOnline().
    val serverUp = remember { mutableStateOf(Network.isOnline()) }
    // Shared by the connectivity effect and the tap handler. Each checks and sets it with no
    // suspension in between, and each clears it in finally, so cancellation cannot leave it stuck
    // true.
    val checking = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    val blink = rememberInfiniteTransition(label = "offlinePulse")
    // Fades between 1 and 0.18 over 520 ms each way, so one full blink takes about 1040 ms.
    val alpha = blink.animateFloat(
        initialValue = 1f, targetValue = 0.18f,
        animationSpec = infiniteRepeatable(
            animation = tween(520),
            repeatMode = RepeatMode.Reverse
        ),
        label = "blink"
    )

    // No internet if the phone is offline; otherwise re-probe the server
    // unless a check is already running.
    LaunchedEffect(onlineState) {
        // Going offline forces the banner on without probing.
        if (!onlineState) { serverUp.value = false; return@LaunchedEffect }
        // A probe already started by a tap is left to finish and write its own result.
        if (checking.value) return@LaunchedEffect
        checking.value = true
        try { serverUp.value = Network.probe() } finally { checking.value = false }
    }

    // While the phone is online but the server is unreachable, re-check
    // with backoff (8s → 60s).
    LaunchedEffect(serverUp.value, onlineState) {
        // Because both values are keys, a server recovery or the phone going offline restarts this
        // effect, which cancels the running loop.
        if (serverUp.value || !onlineState) return@LaunchedEffect
        var delayMs = 8_000L
        while (true) {
            delay(delayMs)
            if (Network.probe()) { serverUp.value = true; return@LaunchedEffect }
            // Waits run 8, 16, 32, 60, 60… seconds, so probes happen at 8, 24, 56 and 116 s, then
            // every minute after that.
            delayMs = (delayMs * 2).coerceAtMost(60_000L)
        }
    }

    // Only serverUp decides visibility. Being offline still shows the banner because it sets
    // serverUp to false.
    val show = !serverUp.value

    AnimatedVisibility(
        visible = show,
        enter = fadeIn() + expandVertically(),
        exit = fadeOut() + shrinkVertically()
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color(0xFFFFF1F2))
                .clickable(enabled = !checking.value) {
                    // This probe is bound to the composable's scope and is cancelled if the banner
                    // leaves composition.
                    scope.launch {
                        // Checked again because a probe may have started between the click and the
                        // moment this coroutine runs.
                        if (checking.value) return@launch
                        checking.value = true
                        try { serverUp.value = Network.probe() }
                        finally { checking.value = false }
                    }
                }
                .padding(horizontal = 14.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Reading alpha inside graphicsLayer lets the blink redraw only this layer instead of
            // recomposing the Row.
            Box(
                modifier = Modifier
                    .padding(end = 8.dp)
                    .size(10.dp)
                    .graphicsLayer { this.alpha = alpha.value }
                    .clip(CircleShape)
                    .background(Color(0xFFDC2626))
            )
            Text(
                "اتصال برقرار نیست",
                color = Color(0xFFB91C1C),
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold
            )
        }
    }
}
