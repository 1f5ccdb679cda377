package com.alrarel.app.ui.screens

import com.alrarel.app.data.Conversation

/**
 * Conversation callback that does nothing.
 */
internal object ShareToChatNoop : (Conversation) -> Unit {
    /**
     * Ignores the given conversation. As an object, one shared instance serves every caller.
     */
    override fun invoke(conversation: Conversation) = Unit
}
