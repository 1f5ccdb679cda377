/*
 * Click handler that passes the card owner's user id to the open-profile callback.
 */
package com.alrarel.app.ui.screens

import com.alrarel.app.data.BusinessProfile

internal class CardDetailOwnerProfileClick(
    private val onOpenProfile: (Long) -> Unit,
    private val owner: BusinessProfile,
) : () -> Unit {
    override fun invoke() {
        onOpenProfile(owner.userId)
    }
}
