package com.alrarel.app.ui.screens

import com.alrarel.app.data.Conversation

/** key پایدار هر ردیف برای lazy list. */
internal object ConversationIdKey : (Conversation) -> Long {
    /**
     * Keying by id keeps row state across reorders.
     */
    override fun invoke(conversation: Conversation): Long = conversation.id
}
