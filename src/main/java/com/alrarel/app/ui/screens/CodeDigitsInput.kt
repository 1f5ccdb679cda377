/*
 * Change handler that keeps only digits, at most eight: "a12-345678 9" becomes "12345678".
 */
package com.alrarel.app.ui.screens

import androidx.compose.runtime.MutableState

internal class CodeDigitsInput(private val code: MutableState<String>) : (String) -> Unit {
    override fun invoke(value: String) {
        // The filter runs before take, so letters never use up any of the eight places.
        code.value = value.filter { it.isDigit() }.take(8)
    }
}
