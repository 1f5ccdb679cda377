/*
 * Handles each edit of the place search box. The text is stored at once, and a coroutine then
 * fetches suggestions, using the last known location when it can be read.
 */
package com.alrarel.app.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.alrarel.app.data.Geo
import com.alrarel.app.data.GeoPlace
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class GeoQueryChanged(
    private val scope: CoroutineScope,
    private val geoQuery: MutableState<String>,
    private val context: Context,
    private val geoHints: MutableState<List<GeoPlace>>
) : (String) -> Unit {
    override operator fun invoke(q: String) {
        geoQuery.value = q
        scope.launch {
            // Queries shorter than two characters after trimming skip the lookup and clear the
            // hints; for example, " a " trims to "a" and yields an empty list.
            val hints = if (q.trim().length < 2) emptyList() else {
                // A failure reading the location becomes null, so suggestions are requested
                // without coordinates.
                val here = runCatching { lastLocation(context) }.getOrNull()
                Geo.suggest(q.trim(), here?.latitude, here?.longitude)
            }
            // A lookup that newer text (or a picked place) overtook drops its hints.
            if (geoQuery.value == q) geoHints.value = hints
        }
    }
}
