/*
 * Uploads a picked image as the account avatar. It reads the Uri into a request part on
 * Dispatchers.IO, sends it, and on success stores the returned URL in both avatarUrl and the
 * session. uploading is set true at the start and cleared on every exit path, and msg carries the
 * outcome.
 */
package com.alrarel.app.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.alrarel.app.data.AlrarelApi
import com.alrarel.app.data.Session
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class AvatarUpload(
    private val session: Session,
    private val uploading: MutableState<Boolean>,
    private val msg: MutableState<String?>,
    private val context: Context,
    private val uri: Uri,
    private val api: AlrarelApi,
    private val avatarUrl: MutableState<String>,
) {
    suspend fun upload() {
        uploading.value = true
        msg.value = null
        val part = withContext(Dispatchers.IO) { avatarToPart(context, uri) }
        // A null part ends the upload with a read-error message before any request is made.
        if (part == null) {
            msg.value = "خواندن تصویر ممکن نشد"
            uploading.value = false
            return
        }
        val response = runCatching { api.uploadAccountAvatar(part) }.getOrNull()
        val data = response?.data
        // A missing or blank avatarUrl counts as failure even when success is true. In that case
        // the server's message is still shown if one came back.
        if (response == null || !response.success || data?.avatarUrl.isNullOrBlank()) {
            msg.value = data?.message ?: "بارگذاری تصویر ناموفق بود"
            uploading.value = false
            return
        }
        avatarUrl.value = data?.avatarUrl ?: ""
        session.avatarUrl = avatarUrl.value
        msg.value = data?.message ?: "تصویر حساب کاربری ذخیره شد"
        uploading.value = false
    }
}
