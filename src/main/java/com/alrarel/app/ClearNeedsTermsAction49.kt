/*
 * Callback that clears the terms flag in both the app session and the Compose state, then switches
 * the account route to Dashboard.
 */
package com.alrarel.app

import androidx.compose.runtime.MutableState
import com.alrarel.app.ui.screens.AccountRoute

class ClearNeedsTermsAction49(private val app: AlrarelApp, private val needsTerms: MutableState<Boolean>, private val accountRoute: MutableState<AccountRoute?>) : () -> Unit {
    override fun invoke() {
        app.session.needsTerms = false
        needsTerms.value = false
        accountRoute.value = AccountRoute.Dashboard
    }
}
