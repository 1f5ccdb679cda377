/*
 * Callback that writes each new description text into the desc state holder.
 */
package com.alrarel.app.ui.screens

import androidx.compose.runtime.MutableState

class DescChanged(
    private val desc: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        desc.value = value
    }
}
