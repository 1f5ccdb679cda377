/*
 * Click callback that passes AccountRoute.Feedback to the wrapped navigation function.
 */
package com.alrarel.app.ui.screens

internal class NavigateToFeedback(
    private val onNavigate: (AccountRoute) -> Unit,
) : () -> Unit {
    override fun invoke() {
        onNavigate(AccountRoute.Feedback)
    }
}
