/*
 * Reports the chosen option's id, then closes the dropdown.
 */
package com.alrarel.app.ui

import androidx.compose.runtime.MutableState

internal fun FilterSelectOption(onChange: (String?) -> Unit, id: String, open: MutableState<Boolean>) {
    onChange(id); open.value = false
}
