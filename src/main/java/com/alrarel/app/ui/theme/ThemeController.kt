/*
 * Holds the chosen theme as observable Compose state, starting from the session's stored key.
 */
package com.alrarel.app.ui.theme

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.alrarel.app.data.Session

class ThemeController(private val session: Session) {
    var themeId by mutableStateOf(AppThemeId.from(session.themeId))
        private set

    fun select(id: AppThemeId) {
        themeId = id
        // Stored as the key, which the constructor turns back into an id through AppThemeId.from.
        session.themeId = id.key
    }
}
