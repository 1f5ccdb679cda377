/*
 * Shared singleton (Long) -> Unit callback that ignores its argument entirely.
 */
package com.alrarel.app.ui.screens

internal object NoOpLongCallback : (Long) -> Unit {
  override fun invoke(it: Long) = Unit
}
