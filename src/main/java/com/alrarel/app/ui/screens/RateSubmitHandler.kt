/*
 * Checks the entered points, then sends the rating in a coroutine and updates the busy, error,
 * card and visibility states it shares with the rating UI. On success the card takes rating fields
 * from the response, from a reloaded card, or stays as it was, and the view closes. On failure the
 * view stays open and shows an error.
 */
package com.alrarel.app.ui.screens

import androidx.compose.runtime.MutableState

import com.alrarel.app.data.Card
import com.alrarel.app.data.AlrarelApi
import com.alrarel.app.data.apiMessage

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class RateSubmitHandler(
    private val scope: CoroutineScope,
    private val rateAmount: MutableState<String>,
    private val rateError: MutableState<String?>,
    private val rateBusy: MutableState<Boolean>,
    private val api: AlrarelApi,
    private val data: Card,
    private val cardState: MutableState<Card?>,
    private val showRate: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Empty input gives 0, so it fails the check below just as "0" does.
        val pts = rateAmount.value.toIntOrNull() ?: 0
        if (pts < 1) {
            rateError.value = "مقدار امتیاز را وارد کنید"
            return
        }
        // Busy is cleared right after the request whether it succeeded or failed, because
        // runCatching holds any exception.
        rateBusy.value = true
        scope.launch {
            val r = runCatching { api.rateCard(data.id, mapOf("points" to pts)) }
            rateBusy.value = false
            if (r.isSuccess) {
                val information = r.getOrNull()?.data
                // Without rating data in the response, reload the card and fall back to the current one.
                cardState.value =
                    information?.let {
                        // Only the three rating fields change; all other fields come from the card
                        // the view was opened with.
                        data.copy(
                            ratingsCount = it.ratingsCount,
                            ratingsTotal = it.ratingsTotal,
                            ratingAverage = it.ratingAverage,
                        )
                    } ?: (runCatching { api.card(data.id) }.getOrNull()?.data ?: data)
                showRate.value = false
            }
            // A failed request leaves the view open and sets the error text that apiMessage builds
            // from the exception.
            r.exceptionOrNull()?.let { e ->
                rateError.value = e.apiMessage("خطا در ثبت امتیاز")
            }
        }
    }
}
