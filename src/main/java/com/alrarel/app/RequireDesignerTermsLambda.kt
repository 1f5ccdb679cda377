/*
 * Wraps a call to requireTerms as a no-argument callback. It binds the scope, the app and the
 * terms, designer, tab and account-route state holders, and fixes the action key and the
 * user-facing message used for card design.
 */
package com.alrarel.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.alrarel.app.ui.screens.AccountRoute
import kotlinx.coroutines.CoroutineScope

class RequireDesignerTermsLambda(
	private val scope: CoroutineScope,
	private val app: AlrarelApp,
	private val needsTerms: MutableState<Boolean>,
	private val pendingTermsAction: MutableState<String?>,
	private val termsMessage: MutableState<String?>,
	private val forceTerms: MutableState<Boolean>,
	private val showTerms: MutableState<Boolean>,
	private val designerCardId: MutableLongState,
	private val openDesigner: MutableState<Boolean>,
	private val tab: MutableIntState,
	private val accountRoute: MutableState<AccountRoute?>,
) : () -> Unit {
	override fun invoke() {
		// Passes the fields in constructor order, followed by the fixed "designer" key and the
		// fixed message text.
		requireTerms(scope, app, needsTerms, pendingTermsAction, termsMessage, forceTerms, showTerms, designerCardId, openDesigner, tab, accountRoute, "designer", "برای طراحی کارت باید شرایط و مقررات را بخوانید و با آن موافقت کنید.")
	}
}
