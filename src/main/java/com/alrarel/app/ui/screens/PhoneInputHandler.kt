/*
 * Text-change callback that stores each new phone string into phoneState unchanged.
 */
package com.alrarel.app.ui.screens

import androidx.compose.runtime.MutableState

private class PhoneInputHandler(
    private val phoneState: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(phone: String) {
        phoneState.value = phone
    }
}
