package com.alrarel.app.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/** هنگام dispose، ناظر چرخهٔ حیات را از lifecycleOwner حذف می‌کند. */
class LifecycleObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        // Runs when the effect leaves composition or its keys change, so the observer never
        // outlives it.
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
