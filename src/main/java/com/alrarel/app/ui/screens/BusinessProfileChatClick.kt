/*
 * No-argument click handler that passes the profile's user id to the chat callback.
 */
package com.alrarel.app.ui.screens

import com.alrarel.app.data.BusinessProfile

internal class BusinessProfileChatClick(
    private val onChat: (Long) -> Unit,
    private val profile: BusinessProfile,
) : () -> Unit {
    override fun invoke() {
        onChat(profile.userId)
    }
}
