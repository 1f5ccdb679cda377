/*
 * Shared singleton no-argument callback that performs no action at all.
 */
package com.alrarel.app.ui.screens

internal object NoOpCallbackTwo : () -> Unit {
  override fun invoke() = Unit
}
