package com.alrarel.app.ui.screens

/**
 * منبع یک تصویر برای نمایش تمام‌صفحه؛ [fallbackUrl] نشانی جایگزین اختیاری است.
 */
internal data class ViewerImage(
    val url: String,
    val title: String?,
    val namePrefix: String,
    val fallbackUrl: String? = null,
    val tiledWatermark: Boolean = false,
)
