/*
 * A function object that closes the inbox by setting its shared flag to false.
 */
package com.alrarel.app

import androidx.compose.runtime.MutableState

internal class CloseInboxCallback(
    private val openInbox: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        openInbox.value = false
    }
}
