package com.alrarel.app.ui.screens

import androidx.compose.runtime.MutableState

/** Closes the delete-account dialog without changing anything. */
internal class DeleteAccountCloseAction(
    private val open: MutableState<Boolean>,
) : () -> Unit {
    /**
     * Confirmation and error stay as they are, and DeleteAccountResetAction clears them when
     * reopening.
     */
    override fun invoke() { open.value = false }
}
