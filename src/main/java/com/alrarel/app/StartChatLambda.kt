/*
 * Adapts startChat to a (Long) -> Unit callback that takes a user id. It holds the coroutine
 * scope, the app and the screen, tab and chat state holders that the call takes.
 */
package com.alrarel.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.alrarel.app.data.Card
import com.alrarel.app.data.Conversation
import com.alrarel.app.ui.screens.AccountRoute
import kotlinx.coroutines.CoroutineScope

class StartChatLambda(
	private val scope: CoroutineScope,
	private val app: AlrarelApp,
	private val openDesigner: MutableState<Boolean>,
	private val openCard: MutableState<Card?>,
	private val openCardId: MutableState<Long?>,
	private val openProfileId: MutableState<Long?>,
	private val profileOverCard: MutableState<Boolean>,
	private val accountRoute: MutableState<AccountRoute?>,
	private val tab: MutableIntState,
	private val openChat: MutableState<Conversation?>,
) : (Long) -> Unit {
	override fun invoke(userId: Long) {
		// Forwards the stored scope and fields in constructor order, with the caller's user id as
		// the final argument.
		startChat(scope, app, openDesigner, openCard, openCardId, openProfileId, profileOverCard, accountRoute, tab, openChat, userId)
	}
}
