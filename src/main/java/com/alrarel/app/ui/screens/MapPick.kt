package com.alrarel.app.ui.screens

import com.alrarel.app.data.Card

// One picked map item: a Card or a profile, with the details and coordinates
// carried along for rendering its marker.
internal data class MapPick(
    val kind: String,
    val card: Card? = null,
    val profileId: Long? = null,
    val name: String = "",
    val address: String = "",
    val phone: String = "",
    val image: String? = null,
    val lat: Double? = null,
    val lng: Double? = null,
    val verified: Boolean = false,
)
