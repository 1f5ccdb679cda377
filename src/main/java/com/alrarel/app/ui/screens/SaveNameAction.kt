/*
 * Wraps saveNewName as a keyboard action callback, so an IME action can submit the name together
 * with the captured state.
 */
package com.alrarel.app.ui.screens

import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.SoftwareKeyboardController

import com.alrarel.app.data.AlrarelApi
import com.alrarel.app.data.Session

import kotlinx.coroutines.CoroutineScope

/**
 * Holds the shared state holders themselves, so each invocation works with whatever they contain
 * at that moment.
 */
internal class SaveNameAction(
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val name: MutableState<String>,
    private val status: MutableState<String>,
    private val session: Session,
    private val api: AlrarelApi,
    private val refCode: MutableState<String>,
    private val refApplied: MutableState<Boolean>,
    private val keyboard: SoftwareKeyboardController?,
    private val onLoggedIn: (Boolean) -> Unit,
) : (KeyboardActionScope) -> Unit {
    /**
     * The action scope is unused. Every call forwards the same ten constructor values, whatever
     * the keyboard action was.
     */
    override fun invoke(action: KeyboardActionScope) {
        saveNewName(
            scope,
            busy,
            name,
            status,
            session,
            api,
            refCode,
            refApplied,
            keyboard,
            onLoggedIn
        )
    }
}
