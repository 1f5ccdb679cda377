/*
 * Wraps a close lambda so that invoking this object calls it.
 */
package com.alrarel.app.ui.screens

internal class CloseCallback(private val onClose: () -> Unit) : () -> Unit {
    override fun invoke() = onClose()
}
