/*
 * Callback that stores the given id as the open profile id and changes no other state.
 */
package com.alrarel.app

import androidx.compose.runtime.MutableState

class OpenProfileIdAction62(private val openProfileId: MutableState<Long?>) : (Long) -> Unit {
    override fun invoke(profileId: Long) {
        openProfileId.value = profileId
    }
}
