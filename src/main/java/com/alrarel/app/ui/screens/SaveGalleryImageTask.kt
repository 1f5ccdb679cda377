/*
 * Saves an image URL to the gallery, then records the outcome in Compose state and tells the user
 * with a toast. The saving flag is cleared first, then exactly one of the saved-uri or failed
 * flags is set.
 */
package com.alrarel.app.ui.screens

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.alrarel.app.ui.saveUrlToGalleryUri

internal suspend fun saveGalleryImageTask(context: Context, url: String, gallerySaving: MutableState<Boolean>, gallerySavedUri: MutableState<Uri?>, gallerySaveFailed: MutableState<Boolean>) {
    // A null result means the save failed.
    val saved = saveUrlToGalleryUri(context, url)
    setGallerySaving(gallerySaving, false)
    if (saved != null) setGallerySavedUri(gallerySavedUri, saved) else setGallerySaveFailed(gallerySaveFailed, true)
    // The toast text is picked by the same null check.
    Toast.makeText(
        context,
        if (saved != null) "تصویر در گالری ذخیره شد" else "ذخیره تصویر انجام نشد",
        Toast.LENGTH_SHORT,
    ).show()
}

private fun setGallerySaving(gallerySaving: MutableState<Boolean>, value: Boolean) { gallerySaving.value = value }

private fun setGallerySavedUri(gallerySavedUri: MutableState<Uri?>, value: Uri) { gallerySavedUri.value = value }

private fun setGallerySaveFailed(gallerySaveFailed: MutableState<Boolean>, value: Boolean) { gallerySaveFailed.value = value }
