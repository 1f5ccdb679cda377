/*
 * A no-argument callback that closes the designer by clearing its open flag and resetting the
 * designer card id to 0L.
 */
package com.alrarel.app

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

// close designer
internal class CloseDesignerAction(
    private val openDesigner: MutableState<Boolean>,
    private val designerCardId: MutableLongState,
) : () -> Unit {
    override fun invoke() {
        openDesigner.value = false
        designerCardId.longValue = 0L
    }
}
