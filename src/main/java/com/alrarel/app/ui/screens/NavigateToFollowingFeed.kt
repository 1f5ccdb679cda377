/*
 * Click callback that passes AccountRoute.FollowingFeed to the wrapped navigation function.
 */
package com.alrarel.app.ui.screens

internal class NavigateToFollowingFeed(
    private val onNavigate: (AccountRoute) -> Unit,
) : () -> Unit {
    override fun invoke() {
        onNavigate(AccountRoute.FollowingFeed)
    }
}
