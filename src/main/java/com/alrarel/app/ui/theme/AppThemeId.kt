/*
 * Lists the app's selectable themes, each with a stored key and Persian labels, and maps a saved
 * key back to a theme.
 */
package com.alrarel.app.ui.theme

/** شناسهٔ تم برنامه. */
enum class AppThemeId(
    val key: String,
    val title: String,
    val subtitle: String,
    val isDefault: Boolean = false,
) {
    Chromic("chromic", "کرومیک", "روشن · شیشه و رنگین‌کمان", true),
    Gold("gold", "طلایی", "روشن · کرم و طلا"),
    Dark("dark", "دارک", "تیره · شب مات"),
    Neon("neon", "نئون", "تیره · سایبر درخشان"),
    ;

    companion object {
        /**
         * Matching ignores case, so "NEON" gives Neon; a null or unknown key returns Chromic
         * directly, not by checking isDefault.
         */
        fun from(raw: String?): AppThemeId =
            entries.firstOrNull { it.key.equals(raw, ignoreCase = true) } ?: Chromic
    }
}
