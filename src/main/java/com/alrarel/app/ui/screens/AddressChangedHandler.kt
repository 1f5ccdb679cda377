/*
 * Callable that writes each new address string straight into the shared MutableState.
 */
package com.alrarel.app.ui.screens

import androidx.compose.runtime.MutableState

internal class AddressChangedHandler(
    private val address: MutableState<String>
) : (String) -> Unit {
    override fun invoke(value: String) {
        address.value = value
    }
}
