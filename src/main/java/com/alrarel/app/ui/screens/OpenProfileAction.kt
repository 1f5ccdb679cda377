/*
 * Binds one profile to the open callback so the click passes only its userId.
 */
package com.alrarel.app.ui.screens

import com.alrarel.app.data.SearchProfile

class OpenProfileAction(private val onOpenProfile: (Long) -> Unit, private val profile: SearchProfile) : () -> Unit {
    override fun invoke() = onOpenProfile(profile.userId)
}
