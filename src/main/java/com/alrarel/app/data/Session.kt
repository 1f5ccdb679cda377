/*
 * Keeps the login token, user identity, terms flag and theme in one private SharedPreferences
 * file. Each getter reads the stored value on every access, and each setter writes it with apply.
 * saveAuth fills the token and identity, and clear wipes every key except the theme.
 */
package com.alrarel.app.data

import android.content.Context

/** التوكن + بيانات المستخدم. */
class Session(context: Context) {
    private val prefs = context.getSharedPreferences("alrarel", Context.MODE_PRIVATE)

    var token: String?
        get() = prefs.getString("token", null)
        set(v) = prefs.edit().putString("token", v).apply()

    var userId: Long
        get() = prefs.getLong("user_id", 0L)
        set(v) = prefs.edit().putLong("user_id", v).apply()

    var displayName: String?
        get() = prefs.getString("display_name", null)
        set(v) = prefs.edit().putString("display_name", v).apply()

    var avatarUrl: String?
        get() = prefs.getString("avatar_url", null)
        set(v) = prefs.edit().putString("avatar_url", v).apply()

    val isLoggedIn: Boolean get() = !token.isNullOrBlank()

    var needsTerms: Boolean
        get() = prefs.getBoolean("needs_terms", false)
        set(v) = prefs.edit().putBoolean("needs_terms", v).apply()

    var themeId: String
        get() = prefs.getString("theme_id", "chromic") ?: "chromic"
        set(v) = prefs.edit().putString("theme_id", v).apply()

    fun saveAuth(token: String, user: AuthUser?) {
        this.token = token
        // A null user stores id 0, the same value the getter returns when nothing has been saved.
        this.userId = user?.id ?: 0
        this.displayName = user?.displayName
    }

    fun clear() {
        val theme = themeId
        // commit finishes the wipe synchronously, before the saved theme is written back.
        prefs.edit().clear().commit()
        themeId = theme // الثيم لا يُمسح
    }
}
