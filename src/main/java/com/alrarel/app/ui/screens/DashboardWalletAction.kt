/*
 * Click handler that passes AccountRoute.Wallet to the navigation callback it was given.
 */
package com.alrarel.app.ui.screens

/** Opens the wallet screen. */
internal class DashboardWalletAction(
    private val onNavigate: (AccountRoute) -> Unit,
) : () -> Unit {
    override fun invoke() { onNavigate(AccountRoute.Wallet) }
}
