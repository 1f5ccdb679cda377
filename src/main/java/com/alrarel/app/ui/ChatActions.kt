package com.alrarel.app.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import com.alrarel.app.alrarelApp
import com.alrarel.app.data.ChatMessage
import java.io.File
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Opens a chat attachment in whatever app views its address. */
fun openRemoteMedia(context: Context, url: String) {
    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}

/**
 * Shares a chat message through the system sheet: its attachment as a file (the cached copy, or
 * downloaded into the cache) with the text alongside, or the text alone.
 */
suspend fun shareChatMessage(context: Context, msg: ChatMessage) {
    val url = msg.attachmentUrl
    val file = if (url.isNullOrBlank()) null else withContext(Dispatchers.IO) {
        context.alrarelApp.media.peek(url) ?: File(context.cacheDir, "share-out").let { dir ->
            dir.mkdirs()
            val out = File(dir, url.substringBefore('?').substringAfterLast('/').ifBlank { "file" })
            URL(url).openStream().use { input -> out.outputStream().use { input.copyTo(it) } }
            out
        }
    }
    val send = Intent(Intent.ACTION_SEND)
    if (file != null) {
        val shared = if (file.canonicalPath.startsWith(context.cacheDir.canonicalPath)) file
        else File(context.cacheDir, "share-out").apply { mkdirs() }.resolve(file.name).also { file.copyTo(it, overwrite = true) }
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", shared)
        val ext = (url ?: "").substringBefore('?').substringAfterLast('.', "").lowercase()
        send.type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext) ?: "application/octet-stream"
        send.putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    } else {
        send.type = "text/plain"
    }
    if (!msg.message.isNullOrBlank()) send.putExtra(Intent.EXTRA_TEXT, msg.message)
    context.startActivity(Intent.createChooser(send, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}
