/*
 * Click callback that passes AccountRoute.Account to the wrapped navigation function.
 */
package com.alrarel.app.ui.screens

internal class NavigateToAccount(
    private val onNavigate: (AccountRoute) -> Unit,
) : () -> Unit {
    override fun invoke() {
        onNavigate(AccountRoute.Account)
    }
}
