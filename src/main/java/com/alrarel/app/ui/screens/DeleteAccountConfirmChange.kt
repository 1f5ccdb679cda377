package com.alrarel.app.ui.screens

import androidx.compose.runtime.MutableState

/** Updates the confirmation-text field as the user types. */
internal class DeleteAccountConfirmChange(
    private val confirm: MutableState<String>,
) : (String) -> Unit {
    /**
     * Raw input is stored, and trimming happens only when the request is sent.
     */
    override fun invoke(value: String) { confirm.value = value }
}
