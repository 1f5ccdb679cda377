package com.alrarel.app.ui.screens

import com.alrarel.app.data.Card

/** A card known only by the fields a pin or link carries; the card modal refetches the rest by id. */
internal fun cardStub(
    id: Long,
    userId: Long = 0,
    name: String? = null,
    image: String? = null,
    phone: String? = null,
    address: String? = null,
    latitude: Double? = null,
    longitude: Double? = null,
): Card = Card(
    id = id,
    userId = userId,
    cardName = name,
    cardImage = image,
    phone = phone,
    address = address,
    latitude = latitude,
    longitude = longitude,
)
