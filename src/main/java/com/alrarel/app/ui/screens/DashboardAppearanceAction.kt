/*
 * Click handler that passes AccountRoute.Appearance to the navigation callback it was given.
 */
package com.alrarel.app.ui.screens

/** Opens the appearance screen. */
internal class DashboardAppearanceAction(
    private val onNavigate: (AccountRoute) -> Unit,
) : () -> Unit {
    override fun invoke() { onNavigate(AccountRoute.Appearance) }
}
