/*
 * Marks the site as opening and then starts openAlrarelSite in the given scope with the header
 * context and the app's api.
 */
package com.alrarel.app

import android.content.Context
import androidx.compose.runtime.MutableState
import com.alrarel.app.ui.openAlrarelSite
import kotlinx.coroutines.CoroutineScope

internal class OpenSiteAction(
    private val scope: CoroutineScope,
    private val headerContext: Context,
    private val app: AlrarelApp,
    private val openingSite: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        openingSite.value = true
        scope.openAlrarelSite(
            headerContext,
            app.api,
            onDone = ResetOpeningSite(openingSite),
        )
    }
}
