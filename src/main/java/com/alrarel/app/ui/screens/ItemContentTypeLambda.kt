/*
 * Adapts a per-card content-type function to the index-based form a lazy list expects.
 */
package com.alrarel.app.ui.screens

import com.alrarel.app.data.Card

class ItemContentTypeLambda(private val contentType: (Card) -> Any?, private val items: List<Card>) : (Int) -> Any? { override fun invoke(i: Int) = contentType(items[i]) }
