package com.alrarel.app.ui.screens

import androidx.compose.runtime.MutableState

/**
 * Resets the delete-account dialog to a clean, open state: blank confirmation,
 * no error, dialog visible.
 */
internal class DeleteAccountResetAction(
    private val confirm: MutableState<String>,
    private val error: MutableState<String?>,
    private val open: MutableState<Boolean>,
) : () -> Unit {
    /**
     * Fields are cleared before showing, so a reopened dialog never shows text or an error from an
     * earlier attempt.
     */
    override fun invoke() {
        confirm.value = ""
        error.value = null
        open.value = true
    }
}
