/*
 * Envelope for the suggest response; Geo.suggest reads only its items list.
 */
package com.alrarel.app.data

internal data class GeoSuggestWrap(val success: Boolean = false, val items: List<GeoPlace> = emptyList())
