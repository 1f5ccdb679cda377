/*
 * Wraps the logout call as a no-argument callback object, so it can go wherever a () -> Unit is
 * expected while carrying the app, the activity and the state holders that logout takes.
 */
package com.alrarel.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.alrarel.app.data.Card
import com.alrarel.app.data.Conversation
import com.alrarel.app.ui.screens.AccountRoute

class LogoutLambda(
	private val app: AlrarelApp,
	private val activity: MainActivity,
	private val loggedIn: MutableState<Boolean>,
	private val tab: MutableIntState,
	private val openChat: MutableState<Conversation?>,
	private val openInbox: MutableState<Boolean>,
	private val inboxUnread: MutableIntState,
	private val openCard: MutableState<Card?>,
	private val openCardId: MutableState<Long?>,
	private val openProfileId: MutableState<Long?>,
	private val openDesigner: MutableState<Boolean>,
	private val accountRoute: MutableState<AccountRoute?>,
	private val profileOverCard: MutableState<Boolean>,
) : () -> Unit {
	override fun invoke() {
		// Forwards every field in constructor order, passing the state objects themselves, so
		// logout works on their values as they are at call time.
		logout(app, activity, loggedIn, tab, openChat, openInbox, inboxUnread, openCard, openCardId, openProfileId, openDesigner, accountRoute, profileOverCard)
	}
}
