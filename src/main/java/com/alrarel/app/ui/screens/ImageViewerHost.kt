/*
 * Shows the zoomable dialog while the viewer state holds an image, and closes it by clearing that
 * state. The send-in-chat action downloads the image into the cache, trying the fallback URL
 * second. It then posts the file as a pending in-app share and closes the viewer, or shows a toast
 * when both downloads fail.
 */
package com.alrarel.app.ui.screens

import android.widget.Toast
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import com.alrarel.app.ui.InAppShare
import com.alrarel.app.ui.IncomingShare
import com.alrarel.app.ui.ZoomableImageDialog
import com.alrarel.app.ui.downloadToCache
import kotlinx.coroutines.launch

/** The image viewer over the card and profile modals; "send in chat" hands the image to the chat picker. */
@Composable
internal fun ImageViewerHost(viewer: MutableState<ViewerImage?>) {
    val image = viewer.value ?: return
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyed on the image, so a newly opened image starts without the sending flag.
    val sending = remember(image) { mutableStateOf(false) }
    ZoomableImageDialog(
        url = image.url,
        title = image.title,
        namePrefix = image.namePrefix,
        onDismiss = { viewer.value = null },
        fallbackUrl = image.fallbackUrl,
        tiledWatermark = image.tiledWatermark,
        onSendInChat = {
            sending.value = true
            scope.launch {
                val name = "${image.namePrefix}.jpg"
                val file = downloadToCache(context, image.url, name)
                    ?: image.fallbackUrl?.let { downloadToCache(context, it, name) }
                // Cleared before the result is checked, so the dialog's sending state ends on both
                // success and failure.
                sending.value = false
                if (file != null) {
                    InAppShare.pending.value = IncomingShare(files = listOf(file), mimes = listOf("image/*"))
                    viewer.value = null
                } else {
                    Toast.makeText(context, "آماده‌سازی تصویر برای ارسال انجام نشد", Toast.LENGTH_SHORT).show()
                }
            }
        },
        sendingInChat = sending.value,
    )
}
