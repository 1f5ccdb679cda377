/*
 * Groups a list of cards with one print cost, both defaulted.
 */
package com.alrarel.app.data

import com.google.gson.annotations.SerializedName

data class MyCardsData(
    val cards: List<MyCard> = emptyList(),
    @SerializedName("print_card_cost") val printCardCost: Int = 0
)
