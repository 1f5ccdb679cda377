/*
 * Uploads the image at uri through the chat file upload call, stores the returned URL in
 * profileImage on success, and reports either outcome in msg.
 */
package com.alrarel.app.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.alrarel.app.data.AlrarelApi

internal class ProfileImageUpload(
    private val context: Context,
    private val uri: Uri,
    private val api: AlrarelApi,
    private val profileImage: MutableState<String>,
    private val msg: MutableState<String?>,
) {
    suspend fun upload() {
        // When uriToPart yields null, the method returns without touching msg or profileImage.
        val part = uriToPart(context, uri) ?: return
        val r = runCatching { api.uploadChatFile(part) }.getOrNull()
        if (r?.success == true) {
            // A success without a URL stores an empty string.
            profileImage.value = r.data?.url.orEmpty()
            msg.value = "تصویر بارگذاری شد"
        } else {
            msg.value = "بارگذاری تصویر ناموفق بود"
        }
    }
}
