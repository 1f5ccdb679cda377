/*
 * Callback that sets the inbox-open state to true on each call.
 */
package com.alrarel.app

import androidx.compose.runtime.MutableState

class OpenInboxLambda(private val openInbox: MutableState<Boolean>) : () -> Unit {
	override fun invoke() {
		openInbox.value = true
	}
}
