/*
 * Zero-argument click handler that forwards AccountRoute.About to the supplied navigation
 * callback.
 */
package com.alrarel.app.ui.screens

/** Opens the about-app screen. */
internal class DashboardAboutAction(
    private val onNavigate: (AccountRoute) -> Unit,
) : () -> Unit {
    override fun invoke() { onNavigate(AccountRoute.About) }
}
