package com.alrarel.app.ui.theme

/** تنظیمات یک تم: شناسه + پالت عمومی + پالت پیام‌رسان. */
data class AppThemeSpec(
    val id: AppThemeId,
    /** پالت عمومی. */
    val palette: AlrarelPalette,
    /** پالت پیام‌رسان. */
    val messenger: MessengerPalette,
)
