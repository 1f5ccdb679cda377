/*
 * Click handler that closes the print confirmation by clearing confirmPrint, with no printing.
 */
package com.alrarel.app.ui.screens

import androidx.compose.runtime.MutableState

import com.alrarel.app.data.MyCard

internal class DismissConfirmPrintAction(
    private val confirmPrint: MutableState<MyCard?>,
) : () -> Unit {
    override fun invoke() {
        confirmPrint.value = null
    }
}
