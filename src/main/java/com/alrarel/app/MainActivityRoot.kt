/*
 * Root composable for the main activity. It wraps MainActivityContent in AlrarelTheme, which is
 * driven by the app session, and passes through the activity, the app and the shared unread chat
 * count.
 */
package com.alrarel.app

import androidx.compose.runtime.Composable

import androidx.compose.runtime.MutableIntState
import com.alrarel.app.ui.theme.AlrarelTheme

internal class MainActivityRoot(
    private val app: AlrarelApp,
    private val activity: MainActivity,
    private val chatUnread: MutableIntState,
) {
    @Composable operator fun invoke() {
        AlrarelTheme(session = app.session) {
            MainActivityContent(activity, app, chatUnread)
        }
    }
}
