/*
 * Click callback that passes AccountRoute.Followers to the wrapped navigation function.
 */
package com.alrarel.app.ui.screens

internal class NavigateToFollowers(
    private val onNavigate: (AccountRoute) -> Unit,
) : () -> Unit {
    override fun invoke() {
        onNavigate(AccountRoute.Followers)
    }
}
