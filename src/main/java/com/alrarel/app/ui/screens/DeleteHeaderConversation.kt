/*
 * Deletes the current conversation on the server, then calls onDeleted whether or not the deletion
 * succeeded.
 */
package com.alrarel.app.ui.screens

import androidx.compose.runtime.MutableState
import com.alrarel.app.data.AlrarelApi
import com.alrarel.app.data.Conversation

suspend fun deleteHeaderConversation(onDeleted: () -> Unit, api: AlrarelApi, header: MutableState<Conversation>) {
    runCatching { api.deleteConversation(header.value.id) }
    onDeleted()
}
