/*
 * Text-field change handler; each call writes the new value straight into the shared website
 * state, with no trimming or checks.
 */
package com.alrarel.app.ui.screens

import androidx.compose.runtime.MutableState

/** Updates the website field. */
internal class EditProfileWebsiteChange(private val website: MutableState<String>) : (String) -> Unit {
    override fun invoke(value: String) { website.value = value }
}
