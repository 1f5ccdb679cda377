/*
 * Hosts the web map page in a WebView and connects it to the app's navigation. The page's
 * JavaScript bridge and the WebView client are both built with one MapNavActions object, whose
 * callbacks the screen reassigns on every recomposition. handleMapUri decides which followed links
 * leave the WebView, and parseMapPick turns a selection payload into the MapPick shown in the
 * bottom sheet. Map pins are fetched once, stored, and listed as a fallback when the page fails.
 * The WebView is rebuilt whenever the focus point or the renderer-gone counter changes.
 */
package com.alrarel.app.ui.screens

import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.alrarel.app.alrarelApp
import com.alrarel.app.data.AlrarelApi
import com.alrarel.app.data.Card
import com.alrarel.app.data.MapCard
import com.alrarel.app.data.backendUrl
import com.alrarel.app.ui.rememberLocationGate
import com.alrarel.app.ui.theme.chroma
import com.google.gson.Gson
import com.google.gson.JsonObject

/**
 * Decides a link the map page follows: card and profile links open in the app, map apps open
 * outside (both return true), anything else, the map host included, stays in the WebView.
 */
internal fun handleMapUri(actions: MapNavActions, uri: Uri): Boolean {
    // Lowercased so that an upper-case scheme still matches the map app schemes below.
    val scheme = uri.scheme.orEmpty().lowercase()
    if (scheme == "geo" || scheme == "google.navigation" || scheme == "maps") {
        actions.openMaps(uri.toString())
        return true
    }
    // Opaque URIs such as mailto: have no path or query to read, and Uri.getQueryParameter throws
    // on them, so they stay in the WebView.
    if (uri.isOpaque) return false
    val path = uri.path.orEmpty().trim('/')
    val cardId = when {
        scheme == "alrarel" && uri.host == "card" -> uri.lastPathSegment?.toLongOrNull()
        path.startsWith("card/") -> path.removePrefix("card/").substringBefore('/').toLongOrNull()
        else -> uri.getQueryParameter("vcardi_card")?.toLongOrNull()
    }
    // Zero, negative or unparsable ids fall through to the profile check instead of opening a
    // card.
    if (cardId != null && cardId > 0L) {
        actions.openCard(cardStub(cardId))
        return true
    }
    val profileId = if (scheme == "alrarel" && uri.host == "profile") uri.lastPathSegment?.toLongOrNull()
    else uri.getQueryParameter("vcardi_user")?.toLongOrNull()
    if (profileId != null && profileId > 0L) {
        actions.openProfile(profileId)
        return true
    }
    return false
}

/** The page's selection payload (a map card or a map user, as JSON) as a [MapPick]; null if unreadable. */
internal fun parseMapPick(gson: Gson, kind: String, payload: String): MapPick? {
    // An unreadable payload gives null. Because onSelect stores the result directly, that hides
    // the sheet.
    val o = runCatching { gson.fromJson(payload, JsonObject::class.java) }.getOrNull() ?: return null
    fun str(k: String) = o.get(k)?.takeIf { !it.isJsonNull }?.asString
    // Both helpers treat a missing key and a JSON null the same way. num also returns null when
    // the value is not numeric.
    fun num(k: String) = runCatching { o.get(k)?.takeIf { !it.isJsonNull }?.asDouble }.getOrNull()
    // Any kind other than "card" is read as a user.
    return if (kind == "card") {
        // Card payloads map straight onto MapCard. A missing userId becomes 0 for the stub, and a
        // missing address falls back to the city field.
        val pin = gson.fromJson(o, MapCard::class.java)
        MapPick(
            kind = kind,
            card = cardStub(pin.id, pin.userId ?: 0, pin.name, pin.image, pin.phone, pin.address, pin.latitude, pin.longitude),
            name = pin.name.orEmpty(), address = pin.address ?: str("city").orEmpty(), phone = pin.phone.orEmpty(),
            image = pin.image, lat = pin.latitude, lng = pin.longitude,
        )
    } else {
        MapPick(
            kind = kind,
            profileId = str("user_id")?.toDoubleOrNull()?.toLong(),
            name = str("business_name") ?: str("display_name").orEmpty(),
            address = str("job_title").orEmpty(),
            image = str("profile_image"), lat = num("latitude"), lng = num("longitude"),
            verified = o.get("is_verified")?.takeIf { it.isJsonPrimitive }?.asBoolean == true,
        )
    }
}

/**
 * The in-app map: the map page in a WebView, the map's pins cached for offline use, a failure view
 * with the cached cards, and a sheet for the selected pin. A new focus point re-creates the page
 * there, as a crashed renderer does.
 */
@SuppressLint("SetJavaScriptEnabled")
@Composable
fun MapScreen(
    api: AlrarelApi,
    focusLat: Double? = null,
    focusLng: Double? = null,
    onOpenCard: (Long) -> Unit,
    onOpenProfile: (Long) -> Unit,
) {
    val context = LocalContext.current
    val app = context.alrarelApp
    val gate = rememberLocationGate()
    val gson = remember { Gson() }
    val mapFailed = remember { mutableStateOf(false) }
    val selected = remember { mutableStateOf<MapPick?>(null) }
    // Starts from the stored pins, so the failure view has cards before the network answers.
    val cached = remember { mutableStateOf(app.store.readMap()?.cards.orEmpty()) }
    val webRef = remember { mutableStateOf<WebView?>(null) }
    // A counter rather than a flag: it is passed to the WebView client, and every new value
    // changes the key below and so builds a fresh WebView.
    val rendererGone = remember { mutableStateOf(0) }
    val openCard: (Card) -> Unit = { card -> onOpenCard(card.id) }
    // Remembered once, because the client and bridge are built only inside the factory and must
    // keep pointing at this same object. The assignments below run on every recomposition, so they
    // always call the current callbacks and context.
    val actions = remember { MapNavActions() }
    actions.onSelect = { kind, payload -> selected.value = parseMapPick(gson, kind, payload) }
    actions.openCard = openCard
    actions.openProfile = onOpenProfile
    // startActivity throws when no app can handle the URI, and runCatching swallows that.
    actions.openMaps = { url -> runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) } }

    // The pins are kept for the failure view and offline use; a failed fetch keeps the cache.
    LaunchedEffect(Unit) {
        val data = runCatching { api.mapUsers().data }.getOrNull() ?: return@LaunchedEffect
        app.store.writeMap(data)
        app.media.rememberMap(data)
        cached.value = data.cards
    }

    Box(Modifier.fillMaxSize()) {
        // A change to any key disposes this AndroidView and runs the factory again, so a new
        // client receives the new focus values.
        key(focusLat, focusLng, rendererGone.value) {
            AndroidView(
                modifier = Modifier.fillMaxSize(),
                factory = { ctx ->
                    WebView(ctx).apply {
                        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                        settings.javaScriptEnabled = true
                        settings.domStorageEnabled = true
                        // Lets the page ask for the device position. Those requests go to the
                        // chrome client, which is given the location gate.
                        settings.setGeolocationEnabled(true)
                        webViewClient = MapWebViewClient(actions, mapFailed, focusLat, focusLng, rendererGone)
                        webChromeClient = MapChromeClient(gate)
                        // Exposed to the page's JavaScript under the name AlrarelMap, and built on
                        // the same shared actions.
                        addJavascriptInterface(AlrarelMapBridge(actions), "AlrarelMap")
                        loadUrl(backendUrl("https://map.example/?v=vcardi-map-native-5&app=1", "/map"))
                        // Kept so the retry button can reload this WebView. It is replaced each
                        // time the factory runs.
                        webRef.value = this
                    }
                },
            )
        }
        // The failure view is drawn over the WebView, which stays in composition underneath it.
        if (mapFailed.value) {
            Column(Modifier.fillMaxSize().background(chroma.page).padding(16.dp), Arrangement.spacedBy(8.dp)) {
                Text("نقشه بارگذاری نشد. اتصال اینترنت را بررسی کنید.", color = chroma.text, fontWeight = FontWeight.Bold)
                SmallBtn("تلاش دوباره", chroma.accent) {
                    // Cleared first so the WebView is visible again during the reload.
                    mapFailed.value = false
                    webRef.value?.reload()
                }
                LazyColumn(Modifier.fillMaxWidth().weight(1f)) {
                    items(cached.value, key = MapCardIdKey) { pin ->
                        Column(Modifier.fillMaxWidth().clickable(onClick = CardOpenAction(openCard, pin)).padding(vertical = 8.dp)) {
                            Text(pin.name.orEmpty(), color = chroma.text, fontWeight = FontWeight.Bold)
                            if (!pin.address.isNullOrBlank()) Text(pin.address, color = chroma.muted, fontSize = 12.sp)
                        }
                    }
                }
            }
        }
        // Comes last in the Box, so the sheet draws over both the map and the failure view.
        selected.value?.let { pick ->
            Column(
                Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(12.dp)
                    .background(chroma.page, RoundedCornerShape(16.dp)).padding(14.dp),
                Arrangement.spacedBy(6.dp),
            ) {
                Text(pick.name + if (pick.verified) " ✓" else "", color = chroma.text, fontWeight = FontWeight.Bold, fontSize = 16.sp)
                if (pick.address.isNotBlank()) Text(pick.address, color = chroma.muted, fontSize = 13.sp)
                if (pick.phone.isNotBlank()) Text(pick.phone, color = chroma.muted, fontSize = 13.sp)
                Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(8.dp)) {
                    SmallBtn(if (pick.kind == "card") "مشاهده کارت" else "مشاهده صفحه", chroma.accent, Modifier.weight(1f)) {
                        selected.value = null
                        // A card pick opens the card. A user pick has no card, so it opens the
                        // profile by id instead. With neither, nothing happens.
                        pick.card?.let(actions.openCard) ?: pick.profileId?.let(actions.openProfile)
                    }
                    if (pick.lat != null && pick.lng != null) {
                        SmallBtn("مسیریابی", Color(0xFF0F766E), Modifier.weight(1f)) {
                            // Gives the point both as the geo position and as the q query, for
                            // example geo:35.7,51.4?q=35.7,51.4.
                            actions.openMaps("geo:${pick.lat},${pick.lng}?q=${pick.lat},${pick.lng}")
                        }
                    }
                    SmallBtn("بستن", Color(0xFF64748B), Modifier.weight(1f)) { selected.value = null }
                }
            }
        }
    }
}
