/*
 * Click handler that takes no route callback and calls the openAlrarelSite extension on its
 * coroutine scope with the held context and API instead.
 */
package com.alrarel.app.ui.screens

import android.content.Context
import com.alrarel.app.data.AlrarelApi
import com.alrarel.app.ui.openAlrarelSite
import kotlinx.coroutines.CoroutineScope

/** Opens the Alrarel website. */
internal class DashboardSiteLinkAction(
    private val scope: CoroutineScope,
    private val context: Context,
    private val api: AlrarelApi,
) : () -> Unit {
    override fun invoke() { scope.openAlrarelSite(context, api) }
}
