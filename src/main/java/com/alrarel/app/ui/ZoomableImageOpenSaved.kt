/*
 * Wraps openSavedImage as a Uri callback bound to one context.
 */
package com.alrarel.app.ui

import android.content.Context
import android.net.Uri

internal class ZoomableImageOpenSaved(
    private val context: Context,
) : (Uri) -> Unit {
    override fun invoke(uri: Uri) {
        openSavedImage(context, uri)
    }
}
