package com.alrarel.app.ui.screens

/** Opens the website-terms screen. */
internal class DashboardSiteTermsAction(
    private val onNavigate: (AccountRoute) -> Unit,
) : () -> Unit {
    /**
     * Stays inside the account routes, unlike DashboardSiteLinkAction, which calls openAlrarelSite.
     */
    override fun invoke() { onNavigate(AccountRoute.SiteTerms) }
}
