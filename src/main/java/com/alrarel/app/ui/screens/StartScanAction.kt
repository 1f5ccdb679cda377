/*
 * Click handler that only raises the scanning flag; nothing here clears it.
 */
package com.alrarel.app.ui.screens

import androidx.compose.runtime.MutableState

internal class StartScanAction(private val scanning: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        scanning.value = true
    }
}
