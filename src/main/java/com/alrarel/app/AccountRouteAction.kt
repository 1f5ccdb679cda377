/*
 * Sends the user to an account sub-screen, always clearing any open support ticket first. Profile
 * editing is gated: instead of setting the route, it hands every shared state holder, the
 * "editProfile" action key and a Persian prompt message to requireTerms. Every other destination
 * is written straight into accountRoute.
 */
package com.alrarel.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.alrarel.app.ui.screens.AccountRoute
import kotlinx.coroutines.CoroutineScope

internal class AccountRouteAction(
    private val supportTicketId: MutableLongState,
    private val scope: CoroutineScope,
    private val app: AlrarelApp,
    private val needsTerms: MutableState<Boolean>,
    private val pendingTermsAction: MutableState<String?>,
    private val termsMessage: MutableState<String?>,
    private val forceTerms: MutableState<Boolean>,
    private val showTerms: MutableState<Boolean>,
    private val designerCardId: MutableLongState,
    private val openDesigner: MutableState<Boolean>,
    private val tab: MutableIntState,
    private val accountRoute: MutableState<AccountRoute?>,
) : (AccountRoute) -> Unit {
    override fun invoke(dest: AccountRoute) {
        // Every route change starts without an open support ticket.
        supportTicketId.longValue = 0L
        // Only EditProfile goes through requireTerms, so this branch leaves accountRoute untouched
        // and leaves the route change to that call.
        if (dest == AccountRoute.EditProfile) {
            requireTerms(
                scope, app, needsTerms, pendingTermsAction, termsMessage, forceTerms, showTerms,
                designerCardId, openDesigner, tab, accountRoute, "editProfile",
                "برای ویرایش صفحه شخصی باید شرایط و مقررات را بخوانید و با آن موافقت کنید.",
            )
        } else {
            accountRoute.value = dest
        }
    }
}
