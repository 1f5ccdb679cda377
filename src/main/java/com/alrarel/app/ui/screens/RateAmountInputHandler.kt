/*
 * Cleans typed rating input into shared state and clears any error on each change.
 */
package com.alrarel.app.ui.screens

import androidx.compose.runtime.MutableState

internal class RateAmountInputHandler(
    private val rateAmount: MutableState<String>,
    private val rateError: MutableState<String?>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        // Keeps only digits and at most nine of them, so "12a34" becomes "1234"; nine digits
        // always fit in an Int.
        rateAmount.value = it.filter { c -> c.isDigit() }.take(9)
        rateError.value = null
    }
}
