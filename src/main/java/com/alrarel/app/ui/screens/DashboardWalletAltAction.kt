package com.alrarel.app.ui.screens

/** Opens the wallet from the dashboard's second wallet shortcut. */
internal class DashboardWalletAltAction(
    private val onNavigate: (AccountRoute) -> Unit,
) : () -> Unit {
    /**
     * Kept separate from DashboardWalletAction even though both open AccountRoute.Wallet.
     */
    override fun invoke() { onNavigate(AccountRoute.Wallet) }
}
