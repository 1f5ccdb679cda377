/*
 * Click callback that passes AccountRoute.LikedFeed to the wrapped navigation function.
 */
package com.alrarel.app.ui.screens

internal class NavigateToLikedFeed(
    private val onNavigate: (AccountRoute) -> Unit,
) : () -> Unit {
    override fun invoke() {
        onNavigate(AccountRoute.LikedFeed)
    }
}
