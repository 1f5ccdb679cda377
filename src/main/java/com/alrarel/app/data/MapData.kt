package com.alrarel.app.data

/**
 * Defaults give an empty map.
 */
data class MapData(val cards: List<MapCard> = emptyList(), val users: List<MapUser> = emptyList())
