/*
 * One credit history entry: type, reason, integer amount and time string.
 */
package com.alrarel.app.data

data class CreditHistoryItem(
    val type: String? = null,
    val reason: String? = null,
    val amount: Int = 0,
    val at: String? = null,
)
