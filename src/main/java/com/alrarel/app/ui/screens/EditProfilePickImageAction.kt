package com.alrarel.app.ui.screens

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher

/** Opens the system picker for images. */
internal class EditProfilePickImageAction(
    private val picker: ManagedActivityResultLauncher<String, Uri?>,
) : () -> Unit {
    override fun invoke() = picker.launch("image/*")
}
