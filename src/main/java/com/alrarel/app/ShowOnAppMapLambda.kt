/*
 * Adapts showOnAppMap to a (Double, Double) -> Unit callback. It holds the screen, chat, map-focus
 * and tab state holders that the call takes, so callers only supply coordinates.
 */
package com.alrarel.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.alrarel.app.data.Card
import com.alrarel.app.data.Conversation
import com.alrarel.app.ui.screens.AccountRoute

class ShowOnAppMapLambda(
	private val openDesigner: MutableState<Boolean>,
	private val openCard: MutableState<Card?>,
	private val openCardId: MutableState<Long?>,
	private val openProfileId: MutableState<Long?>,
	private val profileOverCard: MutableState<Boolean>,
	private val accountRoute: MutableState<AccountRoute?>,
	private val openChat: MutableState<Conversation?>,
	private val mapFocusLat: MutableState<Double?>,
	private val mapFocusLng: MutableState<Double?>,
	private val tab: MutableIntState,
) : (Double, Double) -> Unit {
	override fun invoke(lat: Double, lng: Double) {
		// Passes the fields in constructor order, then the latitude and longitude from the caller,
		// in that order.
		showOnAppMap(openDesigner, openCard, openCardId, openProfileId, profileOverCard, accountRoute, openChat, mapFocusLat, mapFocusLng, tab, lat, lng)
	}
}
