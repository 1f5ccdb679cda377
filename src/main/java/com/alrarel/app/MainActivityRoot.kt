package com.alrarel.app

import androidx.compose.runtime.Composable

import com.alrarel.app.ui.theme.AlrarelTheme

internal class MainActivityRoot(
    private val app: AlrarelApp,
    private val activity: MainActivity,
    private val chatUnread: androidx.compose.runtime.MutableIntState,
) {
    /**
     * Main content is wrapped in the theme built from app.session.
     */
    @Composable operator fun invoke() {
        AlrarelTheme(session = app.session) {
            MainActivityContent(activity, app, chatUnread)
        }
    }
}
