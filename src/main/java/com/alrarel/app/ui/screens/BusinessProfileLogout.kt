/*
 * Logout click handler that clears the session before calling the logout callback.
 */
package com.alrarel.app.ui.screens

import com.alrarel.app.data.Session

internal class BusinessProfileLogout(
    private val session: Session,
    private val onLogout: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        session.clear()
        onLogout()
    }
}
