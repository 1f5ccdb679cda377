/*
 * Wraps a list of credit history entries, empty by default.
 */
package com.alrarel.app.data

data class CreditHistoryData(
    val items: List<CreditHistoryItem> = emptyList(),
)
