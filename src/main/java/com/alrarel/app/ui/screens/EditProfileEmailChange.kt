/*
 * Text-field change handler; each call writes the new value straight into the shared email state,
 * with no trimming or checks.
 */
package com.alrarel.app.ui.screens

import androidx.compose.runtime.MutableState

/** Updates the email field. */
internal class EditProfileEmailChange(private val email: MutableState<String>) : (String) -> Unit {
    override fun invoke(value: String) { email.value = value }
}
