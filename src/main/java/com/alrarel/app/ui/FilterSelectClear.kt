/*
 * Clears a filter by reporting null, then closes the dropdown.
 */
package com.alrarel.app.ui

import androidx.compose.runtime.MutableState

internal fun FilterSelectClear(onChange: (String?) -> Unit, open: MutableState<Boolean>) {
    onChange(null); open.value = false
}
