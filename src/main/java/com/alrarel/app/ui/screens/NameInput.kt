/*
 * Change handler that writes the typed text into the name state unchanged.
 */
package com.alrarel.app.ui.screens

import androidx.compose.runtime.MutableState

internal class NameInput(private val name: MutableState<String>) : (String) -> Unit {
    override fun invoke(text: String) {
        name.value = text
    }
}
