/*
 * Disposable effect result whose dispose does nothing, for effects with no cleanup.
 */
package com.alrarel.app.ui.screens

import androidx.compose.runtime.DisposableEffectResult

internal class EmptyDisposableEffectResult : DisposableEffectResult {
    override fun dispose() = Unit
}
