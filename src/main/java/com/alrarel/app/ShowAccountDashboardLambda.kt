/*
 * Callback that sets the account route to Dashboard whenever it is invoked.
 */
package com.alrarel.app

import androidx.compose.runtime.MutableState
import com.alrarel.app.ui.screens.AccountRoute

class ShowAccountDashboardLambda(private val accountRoute: MutableState<AccountRoute?>) : () -> Unit {
	override fun invoke() {
		accountRoute.value = AccountRoute.Dashboard
	}
}
