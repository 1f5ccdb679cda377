/*
 * Adapts startChat to a callback that takes one user id. It carries the coroutine scope, the app
 * object and the shared screen state holders, and forwards them with the id on each call.
 */
package com.alrarel.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.alrarel.app.data.Card
import com.alrarel.app.data.Conversation
import com.alrarel.app.ui.screens.AccountRoute
import kotlinx.coroutines.CoroutineScope

internal class StartChatAction(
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
        // Here openChat follows tab, unlike in the map actions, so match startChat's parameter
        // order. The userId is passed unchanged, with no check for zero or negative values.
        startChat(
            scope,
            app,
            openDesigner,
            openCard,
            openCardId,
            openProfileId,
            profileOverCard,
            accountRoute,
            tab,
            openChat,
            userId,
        )
    }
}
