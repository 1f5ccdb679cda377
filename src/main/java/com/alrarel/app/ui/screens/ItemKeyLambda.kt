/*
 * Turns a per-card key function into an index-based key lookup over items.
 */
package com.alrarel.app.ui.screens

import com.alrarel.app.data.Card

class ItemKeyLambda(
    private val key: (Card) -> Any,
    private val items: List<Card>,
) : (Int) -> Any { override fun invoke(i: Int) = key(items[i]) }
