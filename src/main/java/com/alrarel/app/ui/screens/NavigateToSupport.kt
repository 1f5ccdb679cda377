/*
 * Click callback that passes AccountRoute.Support to the wrapped navigation function.
 */
package com.alrarel.app.ui.screens

internal class NavigateToSupport(
    private val onNavigate: (AccountRoute) -> Unit,
) : () -> Unit {
    override fun invoke() {
        onNavigate(AccountRoute.Support)
    }
}
