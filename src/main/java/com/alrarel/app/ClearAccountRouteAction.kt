/*
 * Closes the account sub-screen by setting the shared account route back to null.
 */
package com.alrarel.app

import androidx.compose.runtime.MutableState
import com.alrarel.app.ui.screens.AccountRoute

internal class ClearAccountRouteAction(
    private val accountRoute: MutableState<AccountRoute?>,
) : () -> Unit {
    override fun invoke() {
        accountRoute.value = null
    }
}
