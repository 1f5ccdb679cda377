/*
 * Change handler that stores the text trimmed of edge whitespace: " x7 " becomes "x7".
 */
package com.alrarel.app.ui.screens

import androidx.compose.runtime.MutableState

internal class RefCodeInput(private val refCode: MutableState<String>) : (String) -> Unit {
    override fun invoke(text: String) {
        refCode.value = text.trim()
    }
}
