/*
 * Callable that ends map picking by setting the shared picking flag false.
 */
package com.alrarel.app.ui.screens

import androidx.compose.runtime.MutableState

internal class ClosePickerAction(
    private val picking: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        picking.value = false
    }
}
