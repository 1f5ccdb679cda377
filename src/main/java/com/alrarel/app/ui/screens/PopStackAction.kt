/*
 * Drops the last tile from the shared stack and sets ended to false.
 */
package com.alrarel.app.ui.screens

import androidx.compose.runtime.MutableState

internal class PopStackAction(
    private val stack: MutableState<List<JobTile>>,
    private val ended: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // On an empty stack dropLast returns an empty list, so nothing throws.
        stack.value = stack.value.dropLast(1)
        ended.value = false
    }
}
