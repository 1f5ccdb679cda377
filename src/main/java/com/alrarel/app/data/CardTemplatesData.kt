/*
 * Wraps the parsed template list, which defaults to empty when absent.
 */
package com.alrarel.app.data

data class CardTemplatesData(
    val templates: List<CardTemplate> = emptyList()
)
