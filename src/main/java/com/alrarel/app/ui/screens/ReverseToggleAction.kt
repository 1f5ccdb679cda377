/*
 * Click handler that inverts the shared reverse flag each time it runs.
 */
package com.alrarel.app.ui.screens

import androidx.compose.runtime.MutableState

internal class ReverseToggleAction(
    private val reverse: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        reverse.value = !reverse.value
    }
}
