/*
 * Click handler that passes AccountRoute.MyCards to the navigation callback it was given.
 */
package com.alrarel.app.ui.screens

/** Opens the my-cards screen. */
internal class DashboardMyCardsAction(
    private val onNavigate: (AccountRoute) -> Unit,
) : () -> Unit {
    override fun invoke() { onNavigate(AccountRoute.MyCards) }
}
