/*
 * Hosts the card designer page in a WebView loaded from bundled assets. The WebView is wired to a
 * chrome client for dialogs, location permission and file picking, a web view client for asset
 * serving and link handling, and a JavaScript location bridge. fileCallback links the chrome
 * client's chooser to the picker launcher here. warmFix holds a location fetched in the background
 * when the screen opens, and the bridge reuses it. Both effects undo their work on dispose, and
 * the WebView is rebuilt whenever cardId changes.
 */
package com.alrarel.app.ui.screens

import android.annotation.SuppressLint
import android.location.Location
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.webkit.WebViewAssetLoader
import com.alrarel.app.data.API_BASE
import com.alrarel.app.data.Session
import com.alrarel.app.data.isTermsGateText
import com.alrarel.app.ui.ImeInsetsPolicy
import com.alrarel.app.ui.ScreenHeader
import com.alrarel.app.ui.fetchQuickLocation
import com.alrarel.app.ui.rememberLocationGate

/**
 * Used by DesignerChromeClient's alert and confirm handlers; it only delegates to isTermsGateText.
 */
internal fun isTermsGateAlert(message: String?): Boolean = isTermsGateText(message)

@SuppressLint("SetJavaScriptEnabled")
@Composable
fun DesignerScreen(
    session: Session,
    cardId: Long = 0L,
    onBack: () -> Unit,
    onNeedTerms: () -> Unit = {},
) {
    val fileCallback = remember { mutableStateOf<ValueCallback<Array<Uri>>?>(null) }
    val webRef = remember { mutableStateOf<WebView?>(null) }

    // A cancelled pick gives a null uri, which is reported as an empty array rather than skipped,
    // so the WebView's pending chooser is still resolved. Clearing afterwards stops a stale
    // callback from being called a second time.
    val filePicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        fileCallback.value?.onReceiveValue(if (uri != null) arrayOf(uri) else emptyArray())
        fileCallback.value = null
    }

    val locGate = rememberLocationGate()
    val appContext = LocalContext.current.applicationContext
    // A one-slot array gives the background fetch and DesignerLocationBridge a shared mutable
    // holder that survives recomposition.
    val warmFix = remember { arrayOfNulls<Location>(1) }
    DisposableEffect(Unit) {
        var cancel: (() -> Unit)? = null
        locGate.ensure { granted ->
            if (granted) {
                // Up to 60 seconds are allowed here to warm up a fix. Only non-null results
                // overwrite the slot, and leaving the screen cancels a fetch that is still
                // running.
                cancel = fetchQuickLocation(appContext, maxWaitMs = 60_000L) { loc ->
                    if (loc != null) warmFix[0] = loc
                }
            }
        }
        onDispose { cancel?.invoke() }
    }

    DisposableEffect(Unit) {
        // The flag lives on a shared object, so it is set only while this screen is composed and
        // reset in onDispose.
        ImeInsetsPolicy.overlayKeyboard = true
        onDispose { ImeInsetsPolicy.overlayKeyboard = false }
    }

    // Back steps through the WebView history first, then leaves the screen.
    BackHandler {
        val wv = webRef.value
        if (wv != null && wv.canGoBack()) wv.goBack() else onBack()
    }

    Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        ScreenHeader("طراحی کارت", onBack)

        // Keyed on cardId so opening a different card re-creates the WebView.
        key(cardId) {
            // factory runs once per key and builds the WebView. update runs on later
            // recompositions and keeps webRef pointing at the current view for the back handler.
            AndroidView(
                modifier = Modifier.weight(1f).fillMaxSize(),
                factory = { ctx ->
                    val assetLoader = WebViewAssetLoader.Builder()
                        .setDomain("appassets.androidplatform.net")
                        .addPathHandler("/assets/", WebViewAssetLoader.AssetsPathHandler(ctx))
                        .build()

                    WebView(ctx).apply {
                        layoutParams = ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT
                        )
                        settings.javaScriptEnabled = true
                        settings.domStorageEnabled = true
                        settings.setGeolocationEnabled(true)
                        settings.allowFileAccess = false
                        settings.allowContentAccess = true
                        settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
                        settings.useWideViewPort = true
                        settings.loadWithOverviewMode = true

                        val mainHandler = Handler(Looper.getMainLooper())
                        // Page scripts reach the bridge as
                        // window.AlrarelNativeLocation.requestLocation(id).
                        addJavascriptInterface(
                            DesignerLocationBridge(
                                mainHandler, locGate, warmFix, ctx, this,
                            ), "AlrarelNativeLocation"
                        )

                        webChromeClient = DesignerChromeClient(
                            onNeedTerms = onNeedTerms,
                            context = ctx,
                            locationGate = locGate,
                            picker = filePicker,
                            fileCallback = fileCallback,
                        )

                        webViewClient = DesignerWebViewClient(assetLoader, ctx)

                        // The token travels in the URL fragment, which is not sent in HTTP
                        // requests. A null token becomes empty. A cardId of 0 or less omits
                        // card_id; cardId 42 adds "&card_id=42". api is the REST base the page calls.
                        val token = session.token ?: ""
                        val cardQuery = if (cardId > 0L) "&card_id=$cardId" else ""
                        loadUrl("https://appassets.androidplatform.net/assets/designer/index.html?v=gpsreq-1$cardQuery&api=${Uri.encode(API_BASE)}#token=${Uri.encode(token)}")
                    }
                },
                update = { webView -> webRef.value = webView }
            )
        }
    }
}
