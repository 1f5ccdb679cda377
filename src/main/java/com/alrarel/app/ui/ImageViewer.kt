/*
 * Shows an image full-screen in a dialog over a dark backdrop, where it can be pinch-zoomed and
 * panned, with buttons to save it to the gallery, share it and, if the caller passes a callback,
 * send it in chat. The composable keeps all UI state in remembered MutableState holders. It passes
 * those holders, not their values, to the top-level save and share helpers, so the coroutines they
 * launch can write busy flags and results back into the dialog. A shared busy flag keeps save and
 * share from running at once: both helpers return early while it is set, and both buttons are
 * disabled.
 */
package com.alrarel.app.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.ContextCompat
import coil.compose.AsyncImage
import com.alrarel.app.alrarelApp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The watermark flag picks the watermarked or plain path for both save and share, and
 * tiledWatermark is passed only to the watermarked helpers. A blank fallbackUrl counts as none. A
 * null onSendInChat hides the chat button, and sendingInChat disables it while the caller prepares
 * the send.
 */
@Composable
fun ZoomableImageDialog(
    url: String,
    title: String?,
    namePrefix: String,
    onDismiss: () -> Unit,
    fallbackUrl: String? = null,
    watermark: Boolean = true,
    tiledWatermark: Boolean = false,
    onSendInChat: (() -> Unit)? = null,
    sendingInChat: Boolean = false,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // remember(url) makes a new holder when the url argument changes, so a new url starts from
    // itself. For the same url, the holder lasts across recompositions and is what the error
    // handler and both helpers receive.
    val source = remember(url) { mutableStateOf(url) }
    val displayUrl by source
    // Scale and offset are not keyed on url. The gesture detector and the graphicsLayer block
    // share these same holders, so gestures show up in the layer without recomposing the image.
    val scale = remember { mutableStateOf(1f) }
    val offset = remember { mutableStateOf(Offset.Zero) }
    // True from the moment a save or share starts until its coroutine finishes.
    val busyState = remember { mutableStateOf(false) }
    val busy by busyState
    val savingState = remember { mutableStateOf(false) }
    val saving by savingState
    val savedUriState = remember { mutableStateOf<Uri?>(null) }
    var savedUri by savedUriState
    val saveFailedState = remember { mutableStateOf(false) }
    var saveFailed by saveFailedState
    // The effect restarts whenever either key changes. A new save first resets both keys, which
    // cancels any pending timer, so an old six-second delay cannot clear a newer result. Once a
    // result arrives, it shows for 6000 ms and then both flags reset, hiding the banner and
    // restoring the button label.
    LaunchedEffect(savedUri, saveFailed) {
        if (savedUri != null || saveFailed) {
            delay(6000)
            savedUri = null
            saveFailed = false
        }
    }

    val saveLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) {
            // The permission prompt may stay open while a share starts, so busy is checked again
            // once permission is granted.
            if (busy) return@rememberLauncherForActivityResult
            zoomableImageDialogSave(scope, busyState, savingState, savedUriState, saveFailedState, watermark, context, namePrefix, tiledWatermark, source)
        } else {
            // If permission is denied, only a toast explains that storage access is needed, and no
            // save is attempted.
            Toast.makeText(context, "برای ذخیره تصویر، اجازه دسترسی به حافظه لازم است", Toast.LENGTH_SHORT).show()
        }
    }

    // With both properties false the dialog covers the whole screen, including behind the system
    // bars. That is why the top and bottom overlays apply status-bar and navigation-bar padding.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        // An alpha of 0xF2 makes the backdrop almost fully opaque black.
        Box(Modifier.fillMaxSize().background(Color(0xF2000000))) {
            // If media.model returns null, the raw URL string is used as the model. pointerInput
            // is keyed on Unit, so recomposition does not restart the gesture detector. The error
            // handler gets the fallback, with blank mapped to null, and the source holder.
            AsyncImage(
                model = context.alrarelApp.media.model(displayUrl) ?: displayUrl,
                contentDescription = title,
                modifier = Modifier
                    .fillMaxSize()
                    .pointerInput(Unit) { zoomableImageGestures(scale, offset) }
                    .graphicsLayer(ZoomableImageLayerBlock(scale, offset)),
                contentScale = ContentScale.Fit,
                onError = ZoomableImageFallback(fallbackUrl?.takeIf { it.isNotBlank() }, source),
            )
            Row(
                Modifier.fillMaxWidth().statusBarsPadding().padding(horizontal = 16.dp, vertical = 12.dp)
                    .align(Alignment.TopCenter),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                // weight(1f) gives the title only the width left after the close chip, and
                // maxLines = 1 keeps a long title from pushing the chip off screen.
                Text(title.orEmpty(), color = Color.White, fontWeight = FontWeight.Bold, fontSize = 15.sp, maxLines = 1, modifier = Modifier.weight(1f))
                Text(
                    "بستن ✕",
                    color = Color.White,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier
                        .clip(RoundedCornerShape(12.dp))
                        .background(Color(0x33FFFFFF))
                        .clickable(onClick = onDismiss)
                        .padding(horizontal = 12.dp, vertical = 6.dp),
                )
            }
            // دکمه‌های ذخیره، اشتراک‌گذاری و ارسال در چت
            Column(
                Modifier.fillMaxWidth().navigationBarsPadding().padding(16.dp).align(Alignment.BottomCenter),
                horizontalAlignment = Alignment.Start,
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The banner reads the same saving, savedUri and saveFailed flags that drive the
                // save button label, so the two always agree.
                SaveStatusBanner(saving = saving, savedUri = savedUri, failed = saveFailed, onOpen = ZoomableImageOpenSaved(context))
                Text(
                    "برای بزرگ‌نمایی دو انگشت را باز کنید یا دوباره بزنید",
                    color = Color(0xB3FFFFFF),
                    fontSize = 11.sp,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth(),
                )
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    // saving is checked first, so the progress label wins. A new save also clears
                    // savedUri up front, so the green "saved" state cannot show during it.
                    ViewerButton(
                        label = when {
                            saving -> "در حال ذخیره…"
                            savedUri != null -> "ذخیره شد ✓"
                            else -> "ذخیره در گالری"
                        },
                        color = if (savedUri != null) Color(0xFF16A34A) else Color(0xFF2563EB),
                        enabled = !busy,
                        modifier = Modifier.weight(1f),
                        // The save continues in the launcher callback above when storage permission
                        // has to be asked first.
                        onClick = ZoomableImageSaveAction(
                            context, saveLauncher, scope, busyState, savingState, savedUriState, saveFailedState,
                            watermark, namePrefix, tiledWatermark, source,
                        ),
                    )
                    ViewerButton(
                        label = "ارسال / اشتراک‌گذاری",
                        color = Color(0xFF0F766E),
                        enabled = !busy,
                        modifier = Modifier.weight(1f),
                        onClick = ZoomableImageShareAction(scope, busyState, watermark, context, namePrefix, tiledWatermark, source),
                    )
                }
                // The chat button is disabled while a save or share runs and while the caller
                // reports its own send in progress.
                if (onSendInChat != null) {
                    ViewerButton(
                        label = if (sendingInChat) "در حال آماده‌سازی…" else "ارسال در چت کارتفا",
                        color = Color(0xFFEA580C),
                        enabled = !busy && !sendingInChat,
                        modifier = Modifier.fillMaxWidth(),
                        onClick = onSendInChat,
                    )
                }
            }
        }
    }
}

/**
 * When disabled, the button draws its color at half alpha and stops taking clicks, but keeps its
 * label and size.
 */
@Composable
private fun ViewerButton(label: String, color: Color, enabled: Boolean, modifier: Modifier, onClick: () -> Unit) {
    Text(
        label,
        color = Color.White,
        fontWeight = FontWeight.Bold,
        fontSize = 14.sp,
        textAlign = TextAlign.Center,
        modifier = modifier
            .clip(RoundedCornerShape(14.dp))
            .background(if (enabled) color else color.copy(alpha = 0.5f))
            .clickable(enabled = enabled, onClick = onClick)
            .padding(vertical = 13.dp),
    )
}

/** Saves the shown image to the gallery (watermarked or plain) and reports the outcome. */
internal fun zoomableImageDialogSave(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    saving: MutableState<Boolean>,
    savedUri: MutableState<Uri?>,
    saveFailed: MutableState<Boolean>,
    watermark: Boolean,
    context: Context,
    namePrefix: String,
    tiledWatermark: Boolean,
    source: MutableState<String>,
) {
    // busy is checked and set synchronously, before launching, so a second tap in the same frame
    // returns here instead of starting a second save.
    if (busy.value) return
    busy.value = true
    saving.value = true
    // Clearing the old result resets the banner and label, and restarts the dialog's auto-hide
    // effect with nothing to hide.
    savedUri.value = null
    saveFailed.value = false
    scope.launch {
        // Both helpers are read as returning a Uri or null. source.value is read inside the
        // coroutine, so the save uses whatever URL is current when it runs.
        val saved = if (watermark) {
            saveWatermarkedImageToGalleryUri(
                context = context,
                url = source.value,
                namePrefix = namePrefix,
                tiled = tiledWatermark,
            )
        } else {
            saveUrlToGalleryUri(context = context, url = source.value)
        }
        // busy and saving are cleared before the result is recorded, so the buttons re-enable as
        // the outcome appears.
        busy.value = false
        saving.value = false
        // Exactly one of savedUri or saveFailed is set, and either one starts the dialog's
        // six-second auto-hide.
        if (saved != null) savedUri.value = saved else saveFailed.value = true
        Toast.makeText(
            context,
            if (saved != null) "تصویر در گالری ذخیره شد" else "ذخیره تصویر انجام نشد",
            Toast.LENGTH_SHORT,
        ).show()
    }
}

/** Shares the shown image (watermarked or as it is); a failure shows a toast. */
internal fun zoomableImageDialogShare(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    watermark: Boolean,
    context: Context,
    namePrefix: String,
    tiledWatermark: Boolean,
    source: MutableState<String>,
) {
    // Share uses the same busy guard as save but records no result state, so only a failure is
    // shown, as a toast.
    if (busy.value) return
    busy.value = true
    scope.launch {
        val ok = if (watermark) {
            shareWatermarkedImage(context, source.value, namePrefix, tiledWatermark)
        } else {
            // Any exception from the plain share becomes false through runCatching. The
            // watermarked path returns its Boolean directly.
            runCatching { shareRemoteUrl(context, source.value, "image") }.isSuccess
        }
        busy.value = false
        // A successful share shows nothing here.
        if (!ok) Toast.makeText(context, "آماده‌سازی تصویر برای ارسال انجام نشد", Toast.LENGTH_SHORT).show()
    }
}

/** The full-size original of a resized upload: drops a "-WIDTHxHEIGHT" size suffix before the extension. */
fun fullSizeImageUrl(url: String): String = url.replace(Regex("-\\d+x\\d+(?=\\.[A-Za-z0-9]+(\\?.*)?$)"), "")
