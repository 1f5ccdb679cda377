/*
 * Zero-argument click handler; each call hands AccountRoute.EditProfile to the injected navigation
 * callback.
 */
package com.alrarel.app.ui.screens

/** Opens the edit-profile screen. */
internal class DashboardEditProfileAction(
    private val onNavigate: (AccountRoute) -> Unit,
) : () -> Unit {
    override fun invoke() { onNavigate(AccountRoute.EditProfile) }
}
