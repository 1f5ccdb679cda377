package com.alrarel.app.ui.screens

/** Click handler that does nothing. */
internal object EditProfileNoOpAction : () -> Unit {
    /**
     * One shared object serves every place that needs a click handler that does nothing.
     */
    override fun invoke() = Unit
}
