package com.alrarel.app.ui.screens

/** Default callback that does nothing. */
internal object EmptyAction : () -> Unit {
    /**
     * Does nothing on purpose, and one shared instance serves every caller.
     */
    override fun invoke() {}
}
