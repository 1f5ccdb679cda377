/*
 * Click callback that passes AccountRoute.Referral to the wrapped navigation function.
 */
package com.alrarel.app.ui.screens

internal class NavigateToReferral(
    private val onNavigate: (AccountRoute) -> Unit,
) : () -> Unit {
    override fun invoke() {
        onNavigate(AccountRoute.Referral)
    }
}
