/*
 * Opens a message's attachment URL as remote media when invoked.
 */
package com.alrarel.app.ui.screens

import android.content.Context
import com.alrarel.app.data.ChatMessage
import com.alrarel.app.ui.openRemoteMedia

internal class OpenRemoteMediaAction(private val context: Context, private val msg: ChatMessage) : () -> Unit {
    /**
     * Throws if attachmentUrl is null.
     */
    override fun invoke() = openRemoteMedia(context, msg.attachmentUrl!!)
}
