/*
 * Callback that stores each new phone text into the phone state holder.
 */
package com.alrarel.app.ui.screens

import androidx.compose.runtime.MutableState

class PhoneChanged(
    private val phone: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        phone.value = it
    }
}
