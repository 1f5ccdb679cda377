package com.alrarel.app.ui.screens

import androidx.compose.runtime.MutableState
import com.alrarel.app.data.ChatMessage

internal class SetPreviewUrlAction(private val msg: ChatMessage, private val previewUrl: MutableState<String?>) : () -> Unit {
    /**
     * msg.attachmentUrl is passed as is, so a null url reaches previewUrl.
     */
    override fun invoke() { previewUrl.value = msg.attachmentUrl }
}
