/*
 * Save callback for the image viewer. Below Android Q it first requests the write-external-storage
 * permission if that permission is missing. Otherwise it passes the viewer's state holders and
 * watermark options to zoomableImageDialogSave.
 */
package com.alrarel.app.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope

internal class ZoomableImageSaveAction(
    private val context: Context,
    private val storagePermission: ManagedActivityResultLauncher<String, Boolean>,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val saving: MutableState<Boolean>,
    private val savedUri: MutableState<Uri?>,
    private val saveFailed: MutableState<Boolean>,
    private val watermark: Boolean,
    private val namePrefix: String,
    private val tiledWatermark: Boolean,
    private val source: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // Only pre-Q devices need the legacy storage permission; on Q and later the permission
        // check is skipped and the save runs directly.
        val needsLegacyPerm = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED
        if (needsLegacyPerm) {
            // This branch only requests the permission, and nothing is saved during this
            // invocation.
            storagePermission.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        } else {
            zoomableImageDialogSave(
                scope, busy, saving, savedUri, saveFailed, watermark,
                context, namePrefix, tiledWatermark, source,
            )
        }
    }
}
