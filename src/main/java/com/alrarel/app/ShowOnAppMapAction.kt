/*
 * Adapts showOnAppMap to a (lat, lng) callback. It holds the shared holders for the designer flag,
 * open card, profile, account route, chat, map focus and tab, and forwards all of them with the
 * coordinates.
 */
package com.alrarel.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.alrarel.app.data.Card
import com.alrarel.app.data.Conversation
import com.alrarel.app.ui.screens.AccountRoute

internal class ShowOnAppMapAction(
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
        // Arguments are positional with lat and lng last. Both are Double, so a swap would still
        // compile; keep this order in step with showOnAppMap's parameters.
        showOnAppMap(
            openDesigner,
            openCard,
            openCardId,
            openProfileId,
            profileOverCard,
            accountRoute,
            openChat,
            mapFocusLat,
            mapFocusLng,
            tab,
            lat,
            lng,
        )
    }
}
