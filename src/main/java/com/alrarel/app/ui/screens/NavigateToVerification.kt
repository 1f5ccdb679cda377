/*
 * Click callback that passes AccountRoute.Verification to the wrapped navigation function.
 */
package com.alrarel.app.ui.screens

internal class NavigateToVerification(
    private val onNavigate: (AccountRoute) -> Unit,
) : () -> Unit {
    override fun invoke() {
        onNavigate(AccountRoute.Verification)
    }
}
