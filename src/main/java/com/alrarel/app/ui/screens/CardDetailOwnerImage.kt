/*
 * Opens the card owner's profile image by writing a ViewerImage into the shared viewer state.
 */
package com.alrarel.app.ui.screens

import androidx.compose.runtime.MutableState
import com.alrarel.app.data.BusinessProfile
import com.alrarel.app.ui.fullSizeImageUrl

internal class CardDetailOwnerImage(
    private val owner: BusinessProfile,
    private val viewer: MutableState<ViewerImage?>,
) : () -> Unit {
    override fun invoke() {
        // An owner without an image id leaves the viewer unchanged; the id also serves as the
        // fallback URL.
        val imageId = owner.profileImage ?: return
        viewer.value = ViewerImage(
            url = fullSizeImageUrl(imageId),
            title = owner.businessName,
            namePrefix = "alrarel-profile-${owner.userId}",
            fallbackUrl = imageId,
        )
    }
}
