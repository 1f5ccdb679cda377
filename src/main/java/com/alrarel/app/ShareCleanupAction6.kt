/*
 * Dismiss callback for the share flow that, in one step, drops the activity's picker request,
 * incoming share and preparing flag.
 */
package com.alrarel.app

import androidx.compose.runtime.MutableState

class ShareCleanupAction6(
    private val activity: MainActivity,
    private val shareSending: MutableState<Boolean>,
    private val shareError: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        // Dismissing is ignored while a share is still being sent
        if (!shareSending.value) {
            activity.sharePickerRequested = false
            activity.incomingShare = null
            activity.sharePreparing = false
            // The shown share error is cleared together with the activity fields.
            shareError.value = null
        }
    }
}
