/*
 * Wraps a JobFeedMode's key as a function object, returning m.key unchanged.
 */
package com.alrarel.app.ui.screens

internal object JobFeedModeKey : (JobFeedMode) -> Any {
    override fun invoke(m: JobFeedMode): Any = m.key
}
