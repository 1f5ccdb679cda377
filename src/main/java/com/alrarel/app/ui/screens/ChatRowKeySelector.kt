/*
 * Maps each ChatRow to the value of its key property.
 */
package com.alrarel.app.ui.screens

internal object ChatRowKeySelector : (ChatRow) -> Any? {
    override fun invoke(row: ChatRow): Any? = row.key
}
