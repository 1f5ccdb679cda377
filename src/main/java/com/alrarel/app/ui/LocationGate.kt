package com.alrarel.app.ui

// Wraps a location request flow; ensure() starts it and reports whether it succeeded.
class LocationGate(private val start: ((Boolean) -> Unit) -> Unit) {
    /**
     * The callback goes straight to start; ensure adds no check of its own.
     */
    fun ensure(onResult: (Boolean) -> Unit) = start(onResult)
}
