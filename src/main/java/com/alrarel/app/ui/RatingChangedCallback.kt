/*
 * Stores a newly picked rating in shared Compose state and clears any shown notice, since it may
 * describe an earlier attempt.
 */
package com.alrarel.app.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class RatingChangedCallback(
    private val rating: MutableIntState,
    private val notice: MutableState<Pair<Boolean, String>?>,
) : (Int) -> Unit {
    override fun invoke(newRating: Int) {
        rating.intValue = newRating
        notice.value = null
    }
}
