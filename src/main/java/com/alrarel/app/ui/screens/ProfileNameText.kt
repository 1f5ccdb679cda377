package com.alrarel.app.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.text.font.FontWeight
import com.alrarel.app.data.SearchProfile
import com.alrarel.app.ui.theme.chroma

class ProfileNameText(private val profile: SearchProfile) : (Composer, Int) -> Unit {
    override fun invoke(composer: Composer, changed: Int) {
        // Skips only when the changed bits mark the input unchanged and the composer allows
        // skipping.
        if (changed and 11 == 2 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(369560958, changed, -1, "com.alrarel.app.ui.screens.SearchScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (SearchScreen.kt:278)")
            }
            // Nom commercial, sinon nom affiché
            val businessName = profile.businessName.orEmpty()
            // An empty or whitespace business name falls back to displayName; a null displayName
            // shows empty bold text.
            Text(if (businessName.isBlank()) profile.displayName.orEmpty() else businessName, null, chroma.text, 0L, null, FontWeight.Bold, null, 0L, null, null, 0L, 0, false, 1, 0, null, null, composer, 196608, 3072, 122842)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
