/*
 * Callback that switches the shared accountRoute state to AccountRoute.Appearance, overwriting
 * whatever route was set.
 */
package com.alrarel.app

import androidx.compose.runtime.MutableState
import com.alrarel.app.ui.screens.AccountRoute

internal class NavigateToAppearance(
    private val accountRoute: MutableState<AccountRoute?>,
) : Function0<Unit> {
    override fun invoke() {
        accountRoute.value = AccountRoute.Appearance
    }
}
