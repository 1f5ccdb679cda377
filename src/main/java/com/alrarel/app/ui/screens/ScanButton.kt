/*
 * Search icon button that sets the shared scanning flag to true when pressed.
 */
package com.alrarel.app.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
internal fun ScanButton(scanning: MutableState<Boolean>) {
    // remember keeps one StartScanAction across recompositions, built from the scanning holder
    // seen on first composition.
    IconButton(
        onClick = remember { StartScanAction(scanning) },
        content = { Icon(Icons.Default.Search, contentDescription = null) }
    )
}
