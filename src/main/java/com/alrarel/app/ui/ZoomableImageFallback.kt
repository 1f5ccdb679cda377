package com.alrarel.app.ui

import androidx.compose.runtime.MutableState
import coil.compose.AsyncImagePainter

internal class ZoomableImageFallback(
    private val fallbackUrl: String?,
    private val source: MutableState<String>,
) : (AsyncImagePainter.State.Error) -> Unit {
    override fun invoke(state: AsyncImagePainter.State.Error) {
        // Loading failed — fall back to the fallback URL so some image
        // still shows. No-op once we're on it.
        if (fallbackUrl != null && source.value != fallbackUrl) {
            source.value = fallbackUrl
        }
    }
}
