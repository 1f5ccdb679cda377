/*
 * Uploads one picked document and records the returned URL in the shared docs list, setting a
 * status message either way.
 */
package com.alrarel.app.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.alrarel.app.data.AlrarelApi

/** یک تصویر مدارک را می‌خواند و برای احراز هویت بارگذاری می‌کند. */
internal suspend fun uploadDocument(
    context: Context,
    uri: Uri,
    api: AlrarelApi,
    docs: MutableState<List<String>>,
    msg: MutableState<String?>,
) {
    // If no part can be built, the call ends silently and leaves both docs and msg unchanged.
    val part = uriToPart(context, uri) ?: return
    val resp =
        runCatching {
            api.uploadVerificationDoc(part)
        }.getOrNull()
    val url = resp?.data?.url
    // A thrown call, an unsuccessful response and a blank URL all end in the error message.
    if (resp?.success == true && url != null && !url.isBlank()) {
        docs.value = docs.value + url
        msg.value = "سند اضافه شد"
    } else {
        msg.value = "بارگذاری سند ناموفق بود"
    }
}
