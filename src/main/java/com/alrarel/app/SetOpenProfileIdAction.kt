/*
 * Sets the open profile id only and leaves profileOverCard as it was.
 */
package com.alrarel.app

import androidx.compose.runtime.MutableState

internal class SetOpenProfileIdAction(
    private val openProfileId: MutableState<Long?>,
) : (Long) -> Unit {
    override fun invoke(profileId: Long) {
        openProfileId.value = profileId
    }
}
