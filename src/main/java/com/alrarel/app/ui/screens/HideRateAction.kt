/*
 * Hides the rating view by setting the shared show flag to false.
 */
package com.alrarel.app.ui.screens

import androidx.compose.runtime.MutableState

internal class HideRateAction(
    private val showRate: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showRate.value = false
    }
}
