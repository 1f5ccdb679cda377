/*
 * Click handler that opens the profile's image by writing a new ViewerImage into the shared viewer
 * state.
 */
package com.alrarel.app.ui.screens

import androidx.compose.runtime.MutableState
import com.alrarel.app.data.BusinessProfile
import com.alrarel.app.ui.fullSizeImageUrl

internal class BusinessProfileOpenImage(
    private val profile: BusinessProfile,
    private val viewer: MutableState<ViewerImage?>,
) : () -> Unit {
    override fun invoke() {
        // A profile without an image leaves the viewer unchanged; otherwise the raw id doubles as
        // the fallback URL.
        val imageId = profile.profileImage ?: return
        viewer.value = ViewerImage(
            url = fullSizeImageUrl(imageId),
            title = profile.businessName,
            namePrefix = "alrarel-profile-${profile.userId}",
            fallbackUrl = imageId,
        )
    }
}
