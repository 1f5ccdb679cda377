package com.alrarel.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.alrarel.app.ui.ModeTool

class ModeItemContent(
    private val items: List<SearchMode>,
    private val selected: MutableState<String?>,
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        var bits = changed
        sourceInformation(composer, "C148@6730L22:LazyDsl.kt#428nma")
        // Bits de changement Compose : scope (14) puis index (112)
        if (changed and 14 == 0) {
            bits = bits or if (composer.changed(scope)) 4 else 2
        }
        // Bit value 32 means the index changed and 16 means it is the same.
        if (changed and 112 == 0) {
            bits = bits or if (composer.changed(index)) 32 else 16
        }
        // Skips only when both scope and index are known unchanged and the composer allows
        // skipping; otherwise the row is recomposed.
        if (bits and 731 != 146 || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(-632812321, bits, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:148)")
            }
            // index comes from the lazy list and must be a valid position in items.
            val mode = items[index]
            // Action de sélection mémorisée tant que le mode ne change pas
            composer.startReplaceableGroup(1384721608)
            val modeChanged = composer.changed(mode)
            var onSelect = composer.rememberedValue()
            // Composer.Empty marks first composition, so a row that is reused never keeps an
            // action for a previous mode.
            if (modeChanged || onSelect == Composer.Empty) {
                onSelect = ModeSelectAction(mode, selected)
                composer.updateRememberedValue(onSelect)
            }
            composer.endReplaceableGroup()
            ModeTool(
                mode.label,
                selected.value == mode.key,
                mode.color,
                mode.icon,
                onSelect as () -> Unit,
                composer,
                0,
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
