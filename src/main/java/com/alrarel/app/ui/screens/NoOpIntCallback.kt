/*
 * Shared singleton (Int) -> Unit callback that ignores its argument entirely.
 */
package com.alrarel.app.ui.screens

internal object NoOpIntCallback : (Int) -> Unit {
  override fun invoke(it: Int) = Unit
}
