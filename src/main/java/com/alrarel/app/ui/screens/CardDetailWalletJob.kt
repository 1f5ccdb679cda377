/*
 * Loads wallet credits into shared state; a failed call or missing data writes null instead.
 */
package com.alrarel.app.ui.screens

import androidx.compose.runtime.MutableState
import com.alrarel.app.data.AlrarelApi

internal class CardDetailWalletJob(
    private val api: AlrarelApi,
    private val creditsState: MutableState<Int?>,
) {
    suspend operator fun invoke() {
        creditsState.value = runCatching { api.wallet().data?.credits }.getOrNull()
    }
}
