/*
 * Sends an incoming share to the chosen conversations through the app's API, then updates Compose
 * state by outcome. Success clears the activity's pending-share fields, resets the open screens,
 * selects tab 4 and opens a conversation; failure only sets an error message.
 */
package com.alrarel.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.alrarel.app.data.Card
import com.alrarel.app.data.Conversation
import com.alrarel.app.ui.IncomingShare
import com.alrarel.app.ui.dispatchIncomingShare
import com.alrarel.app.ui.screens.AccountRoute

suspend fun dispatchShare(
	activity: MainActivity,
	convs: List<Conversation>,
	app: AlrarelApp,
	share: IncomingShare,
	shareSending: MutableState<Boolean>,
	openInbox: MutableState<Boolean>,
	openDesigner: MutableState<Boolean>,
	openCard: MutableState<Card?>,
	openCardId: MutableState<Long?>,
	openProfileId: MutableState<Long?>,
	profileOverCard: MutableState<Boolean>,
	accountRoute: MutableState<AccountRoute?>,
	tab: MutableIntState,
	openChat: MutableState<Conversation?>,
	shareError: MutableState<String?>,
) {
	val ids = convs.map { it.id }
	// An exception thrown during the send counts as a failure, the same as a false result.
	val ok = runCatching { dispatchIncomingShare(app.api, share, ids) }.getOrDefault(false)
	shareSending.value = false
	if (ok) {
		activity.sharePickerRequested = false
		activity.incomingShare = null
		activity.sharePreparing = false
		openInbox.value = false
		openDesigner.value = false
		openCard.value = null
		openCardId.value = null
		openProfileId.value = null
		profileOverCard.value = false
		accountRoute.value = null
		tab.intValue = 4
		// Opens the last target, so [A, B] opens B; this is null when convs is empty.
		openChat.value = convs.lastOrNull()
	} else shareError.value = "ارسال ناموفق بود. دوباره تلاش کنید."
}
