/*
 * Maps each ChatRow to its runtime Kotlin class.
 */
package com.alrarel.app.ui.screens

internal object ChatRowClassSelector : (ChatRow) -> Any? {
    override fun invoke(row: ChatRow): Any? = row::class
}
