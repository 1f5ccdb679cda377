/*
 * Click handler that hands its tile, the shared stack and the ended state to openTile.
 */
package com.alrarel.app.ui.screens

import androidx.compose.runtime.MutableState

internal class OpenTileAction(
    private val tile: JobTile,
    private val stack: MutableState<List<JobTile>>,
    private val ended: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        openTile(stack, ended, tile)
    }
}
