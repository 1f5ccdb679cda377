/*
 * A no-argument callback that shows the inbox by setting its open flag.
 */
package com.alrarel.app

import androidx.compose.runtime.MutableState

// open inbox
internal class OpenInboxAction(
    private val openInbox: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        openInbox.value = true
    }
}
