/*
 * Click callback that passes AccountRoute.Following to the wrapped navigation function.
 */
package com.alrarel.app.ui.screens

internal class NavigateToFollowing(
    private val onNavigate: (AccountRoute) -> Unit,
) : () -> Unit {
    override fun invoke() {
        onNavigate(AccountRoute.Following)
    }
}
