/*
 * A per-item function that returns null for every item.
 */
package com.alrarel.app.ui.screens

private object NullItemProvider : Function1<Any?, Any?> {
    override fun invoke(item: Any?) = null
}
