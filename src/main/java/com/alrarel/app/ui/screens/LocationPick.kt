/*
 * Shows a full-screen dialog in which the user picks a point on a WebView map and gets it back as
 * a GeoPlace. The composable owns every piece of mutable state (the WebView reference, the last
 * known latitude and longitude, the locating flag and the status line) and hands those holders to
 * plain functions that write to them. The locate path runs locateMe, then the permission gate,
 * then requestFix, which calls pushToMap for a cached fix and again for a fresh one. The confirm
 * path runs confirmPick, which reads the marker from the page and passes it to deliver; deliver
 * may reverse-geocode before calling onPicked.
 */
package com.alrarel.app.ui.screens

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.webkit.WebView
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.alrarel.app.data.Geo
import com.alrarel.app.data.GeoPlace
import com.alrarel.app.ui.LocationGate
import com.alrarel.app.ui.rememberLocationGate
import com.alrarel.app.ui.theme.chroma
import com.google.gson.Gson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * A full-screen map picker backed by a WebView: the user places the marker on the map, or uses
 * "موقعیت من" to pin the current device location. "تأیید موقعیت" reads the marker position from
 * the page (falling back to the last known position) and hands the picked place back.
 *
 * @param initialLat / @param initialLon optional starting point.
 */
@Composable
fun LocationPickDialog(
    initialLat: Double? = null,
    initialLon: Double? = null,
    onPicked: (GeoPlace) -> Unit,
    onClose: () -> Unit,
) {
    // Remembered so the same Gson instance survives recompositions and is shared with the map
    // factory and the confirm action.
    val gson = remember { Gson() }
    val context = LocalContext.current
    val mainHandler = remember { Handler(Looper.getMainLooper()) }
    val scope = rememberCoroutineScope()

    // Stays null until the map view exists, so every use goes through a null check. While it is
    // null, JavaScript calls are skipped and confirming just closes the dialog.
    val webView = remember { mutableStateOf<WebView?>(null) }
    // Seeded from the initial point and overwritten by pushToMap and deliver. confirmPick uses
    // this pair as its fallback when the page reports no marker.
    val lastLat = remember { mutableStateOf(initialLat) }
    val lastLon = remember { mutableStateOf(initialLon) }

    // True from the moment the user asks for their location until a fix, a failure or a timeout.
    // While it is set, the locate button is drawn disabled.
    val locating = remember { mutableStateOf(false) }
    val status = remember { mutableStateOf("مارکر را روی نقشه جابه‌جا کنید یا موقعیت فعلی را بزنید.") }

    val gate = rememberLocationGate()

    // The block's value must be a DisposableEffectResult, so whatever WebViewDisposer returns runs
    // when the dialog leaves composition. Keying on Unit means the effect is set up only once.
    DisposableEffect(Unit) {
        WebViewDisposer(webView)
    }

    // With usePlatformDefaultWidth off, the dialog is not held to the platform's default width and
    // can fill the whole screen as the Column asks.
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false,
        ),
    ) {
        Column(Modifier.fillMaxSize().background(chroma.page)) {
            Row(
                Modifier.fillMaxWidth().background(Color(0xFF0F172A)).padding(horizontal = 16.dp, vertical = 12.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("انتخاب موقعیت", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                Text("بستن", Modifier.clickable { onClose() }, color = Color(0xFF93C5FD))
            }

            // weight(1f) gives the map all the height left over after the header, the status line
            // and the button row.
            AndroidView(
                factory = WebViewFactory(
                    gson, mainHandler, initialLat, initialLon, gate, lastLat, lastLon, locating, context, status, webView,
                    onPicked, scope,
                ),
                modifier = Modifier.weight(1f).fillMaxWidth(),
            )

            // Shows the latest message written by locateMe, requestFix or confirmPick.
            Text(
                status.value,
                Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                color = chroma.muted,
                fontSize = 12.sp,
            )

            Row(
                Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                PickAction(
                    text = "موقعیت من",
                    color = Color(0xFF2563EB),
                    modifier = Modifier.weight(1f),
                    enabled = !locating.value,
                    onClick = LocateMeAction(gate, locating, context, status, lastLat, lastLon, webView),
                )
                PickAction(
                    text = "تأیید موقعیت",
                    color = Color(0xFF0F766E),
                    modifier = Modifier.weight(1f),
                    onClick = ConfirmPickAction(onClose, webView, gson, onPicked, scope, lastLat, lastLon, status),
                )
            }
        }
    }
}

/** Pushes a position into the map (centers + drops the marker). */
internal fun pushToMap(
    webView: MutableState<WebView?>,
    lastLat: MutableState<Double?>,
    lastLon: MutableState<Double?>,
    lat: Double,
    lon: Double,
) {
    // The remembered pair is updated before the page is touched, so the confirm fallback still has
    // this point even when no WebView is attached yet.
    lastLat.value = lat
    lastLon.value = lon
    // The page script checks that setNativeLocation exists before calling it, so a page that has
    // not loaded or lacks the hook does nothing instead of throwing. No result callback is needed.
    webView.value?.evaluateJavascript(
        "window.setNativeLocation && window.setNativeLocation($lat, $lon);",
        null,
    )
}

/**
 * Within this file, the only path here is through requestFix, which locateMe calls only after the
 * gate reports ok.
 */
@SuppressLint("MissingPermission")
private fun lastKnownLocation(context: Context): Location? {
    val lm = context.getSystemService(LocationManager::class.java) ?: return null
    // Tries providers in order: GPS first, then network, then passive. Returns null when none has
    // a cached fix.
    return lm.getLastKnownLocation(LocationManager.GPS_PROVIDER)
        ?: lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
        ?: lm.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER)
}

/**
 * Reads a one-shot device location and pushes it into the map. Uses getCurrentLocation on
 * API 30+, otherwise a single requestLocationUpdates; the last known location is pushed first.
 */
@SuppressLint("MissingPermission")
internal fun requestFix(
    context: Context,
    locating: MutableState<Boolean>,
    status: MutableState<String>,
    lastLat: MutableState<Double?>,
    lastLon: MutableState<Double?>,
    webView: MutableState<WebView?>,
) {
    val lm = context.getSystemService(LocationManager::class.java) ?: return
    locating.value = true
    status.value = "در حال خواندن موقعیت…"

    // A cached fix, if there is one, moves the map at once. A fresh fix delivered through done
    // later overwrites it.
    lastKnownLocation(context)?.let { pushToMap(webView, lastLat, lastLon, it.latitude, it.longitude) }

    // Called once per request, with a fresh fix or with null on timeout. Either way it clears
    // locating. On null the map and the remembered pair are left unchanged.
    val done: (Location?) -> Unit = { loc ->
        locating.value = false
        if (loc != null) {
            pushToMap(webView, lastLat, lastLon, loc.latitude, loc.longitude)
            status.value = "موقعیت از GPS گرفته شد. در صورت نیاز مارکر را جابه‌جا کنید و تأیید کنید."
        } else {
            status.value = "GPS در دسترس نبود. مارکر را روی نقشه جابه‌جا کنید."
        }
    }

    // VERSION_CODES.R is API 30, the first level with getCurrentLocation.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        // Falls back to the network provider whether or not it is enabled. A request the provider
        // cannot serve ends in the catch below or in a null result.
        val provider = when {
            lm.isProviderEnabled(LocationManager.GPS_PROVIDER) -> LocationManager.GPS_PROVIDER
            lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER) -> LocationManager.NETWORK_PROVIDER
            else -> LocationManager.NETWORK_PROVIDER
        }
        try {
            // This callback runs on the main executor; the result is still posted through the
            // WebView's UI thread before touching Compose state or the page.
            lm.getCurrentLocation(provider, null, context.mainExecutor) { loc ->
                webView.value?.post { done(loc) }
            }
        } catch (t: Throwable) {
            locating.value = false
            status.value = "خواندن GPS ممکن نشد. مارکر را روی نقشه جابه‌جا کنید."
        }
    } else {
        // One-shot: the listener unregisters itself on the first update, or after 30 s without
        // one, when getCurrentLocation would give up on API 30+.
        val timeout = Handler(Looper.getMainLooper())
        val listener = object : LocationListener {
            override fun onLocationChanged(loc: Location) {
                // Unregistering first means later updates cannot call done a second time. Clearing
                // the handler cancels the pending 30-second timeout for the same reason.
                lm.removeUpdates(this)
                timeout.removeCallbacksAndMessages(null)
                done(loc)
            }
            // These no-op overrides keep the listener valid on older API levels, where these
            // callbacks have no default body.
            @Deprecated("Deprecated in Java")
            override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
            override fun onProviderEnabled(provider: String) {}
            override fun onProviderDisabled(provider: String) {}
        }
        val provider = if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            LocationManager.GPS_PROVIDER
        } else {
            LocationManager.NETWORK_PROVIDER
        }
        try {
            // A minimum time of 0 and a minimum distance of 0 mean the first update the provider
            // produces is accepted.
            lm.requestLocationUpdates(provider, 0L, 0f, listener, Looper.getMainLooper())
            // The timeout is posted only after registration succeeds, so if the request throws, no
            // stray done(null) runs later.
            timeout.postDelayed({ lm.removeUpdates(listener); done(null) }, 30_000L)
        } catch (t: Throwable) {
            locating.value = false
            status.value = "خواندن GPS ممکن نشد. مارکر را روی نقشه جابه‌جا کنید."
        }
    }
}

/** Ensures the location permission first, then reads the fix. */
internal fun locateMe(
    gate: LocationGate,
    locating: MutableState<Boolean>,
    context: Context,
    status: MutableState<String>,
    lastLat: MutableState<Double?>,
    lastLon: MutableState<Double?>,
    webView: MutableState<WebView?>,
) {
    // The flag is set before the permission prompt so the button cannot be tapped again while the
    // gate is deciding.
    locating.value = true
    gate.ensure { ok ->
        if (ok) {
            requestFix(context, locating, status, lastLat, lastLon, webView)
        } else {
            locating.value = false
            status.value = "موقعیت مکانی گوشی در دسترس نیست. مارکر را روی نقشه جابه‌جا کنید."
        }
    }
}

/** Hands a picked point back, reverse-geocoding it first when it has no display name. */
internal fun deliver(
    onPicked: (GeoPlace) -> Unit,
    scope: CoroutineScope,
    lastLat: MutableState<Double?>,
    lastLon: MutableState<Double?>,
    place: GeoPlace,
) {
    // A place without both coordinates is dropped silently, so neither onPicked nor the status
    // line changes.
    val lat = place.lat ?: return
    val lon = place.lon ?: return
    // The delivered point is remembered so a later confirm with no readable marker falls back to
    // it.
    lastLat.value = lat
    lastLon.value = lon
    if (!place.displayName.isNullOrBlank()) {
        // Forces success to true and restates the coordinates, whatever the page reported.
        onPicked(place.copy(success = true, lat = lat, lon = lon))
    } else {
        // Runs in the composition's scope, so leaving the dialog cancels a pending lookup. If the
        // reverse lookup returns null, a place with an empty display name and the picked
        // coordinates is delivered instead.
        scope.launch {
            val reversed = Geo.reverse(lat, lon)
            val resolved = (reversed ?: GeoPlace(success = true, displayName = "", lat = lat, lon = lon))
                .copy(success = true, lat = lat, lon = lon)
            onPicked(resolved)
        }
    }
}

/**
 * Closes the dialog only when no WebView exists. Otherwise it reads the marker asynchronously and
 * either delivers a place or leaves a hint in the status line, without closing anything itself.
 */
internal fun confirmPick(
    onClose: () -> Unit,
    webView: MutableState<WebView?>,
    gson: Gson,
    onPicked: (GeoPlace) -> Unit,
    scope: CoroutineScope,
    lastLat: MutableState<Double?>,
    lastLon: MutableState<Double?>,
    status: MutableState<String>,
) {
    val wv = webView.value
    if (wv == null) {
        onClose()
        return
    }
    // Prefer the marker position reported by the page; fall back to the last known position.
    wv.evaluateJavascript(
        "(function(){ try { if (window.alrarelMarkerPlace) return window.alrarelMarkerPlace();" +
            " if (typeof marker !== 'undefined' && marker.getLatLng) {" +
            " var p = marker.getLatLng();" +
            " return JSON.stringify({success:true, lat:p.lat, lon:p.lng, display_name:''}); }" +
            " } catch(e) {} return ''; })()",
    ) { raw ->
        val json = runCatching { gson.fromJson(raw, String::class.java) }.getOrNull().orEmpty()
        val markerPlace = runCatching { gson.fromJson(json, GeoPlace::class.java) }.getOrNull()
        // Both coordinates must be present. A marker with only one of them falls through to the
        // remembered pair.
        if (markerPlace?.lat != null && markerPlace.lon != null) {
            deliver(onPicked, scope, lastLat, lastLon, markerPlace)
        } else if (lastLat.value != null && lastLon.value != null) {
            // Uses the position remembered from the last pushToMap or deliver, or the initial
            // point if neither has run yet.
            deliver(onPicked, scope, lastLat, lastLon, GeoPlace(success = true, displayName = "", lat = lastLat.value, lon = lastLon.value))
        } else {
            // Neither source had a point, so nothing is delivered and the dialog stays open.
            status.value = "اول موقعیت را روی نقشه انتخاب کنید."
        }
    }
}

/** A tappable colored bottom-bar action. */
@Composable
private fun PickAction(
    text: String,
    color: Color,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    // When disabled, the action is painted gray and its clickable is switched off, so taps are
    // ignored without extra checks in onClick.
    val shape = RoundedCornerShape(12.dp)
    Text(
        text = text,
        modifier = modifier.fillMaxWidth()
            .clip(shape)
            .background(if (enabled) color else Color(0xFF94A3B8))
            .clickable(enabled = enabled, onClick = onClick)
            .padding(vertical = 12.dp),
        color = Color.White,
        fontSize = 14.sp,
        fontWeight = FontWeight.Bold,
        textAlign = TextAlign.Center,
    )
}
