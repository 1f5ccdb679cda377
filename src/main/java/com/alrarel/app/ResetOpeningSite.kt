/*
 * Clears the opening-site flag; OpenSiteAction passes it to openAlrarelSite as onDone.
 */
package com.alrarel.app

import androidx.compose.runtime.MutableState

internal class ResetOpeningSite(
    private val openingSite: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        openingSite.value = false
    }
}
