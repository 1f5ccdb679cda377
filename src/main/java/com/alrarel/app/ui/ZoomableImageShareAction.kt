/*
 * Share callback that forwards the coroutine scope, busy flag, watermark options, name prefix and
 * current image source to zoomableImageDialogShare. Unlike saving, it does no permission check
 * first.
 */
package com.alrarel.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class ZoomableImageShareAction(
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val watermark: Boolean,
    private val context: Context,
    private val namePrefix: String,
    private val tiledWatermark: Boolean,
    private val source: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        zoomableImageDialogShare(
            scope, busy, watermark, context, namePrefix, tiledWatermark, source,
        )
    }
}
