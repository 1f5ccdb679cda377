/*
 * Closes the open profile by nulling its id, and resets the profile-over-card flag along with it.
 */
package com.alrarel.app

import androidx.compose.runtime.MutableState

internal class ClearProfileAction(
    private val openProfileId: MutableState<Long?>,
    private val profileOverCard: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        openProfileId.value = null
        profileOverCard.value = false
    }
}
