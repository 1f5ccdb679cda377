/*
 * Hides the inbox and routes the account screen to Verification, leaving the tab and all other
 * state unchanged.
 */
package com.alrarel.app

import androidx.compose.runtime.MutableState
import com.alrarel.app.ui.screens.AccountRoute

internal class OpenVerificationAction(
    private val openInbox: MutableState<Boolean>,
    private val accountRoute: MutableState<AccountRoute?>,
) : () -> Unit {
    override fun invoke() {
        openInbox.value = false
        accountRoute.value = AccountRoute.Verification
    }
}
