package com.alrarel.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember

/** The activity's content: one MainActivityOnCreateContent for the activity's life. */
@Composable
internal fun MainActivityContent(activity: MainActivity, app: AlrarelApp, chatUnread: MutableIntState) {
    val content = remember(activity, app) { MainActivityOnCreateContent(activity, app, chatUnread) }
    content.Content()
}
