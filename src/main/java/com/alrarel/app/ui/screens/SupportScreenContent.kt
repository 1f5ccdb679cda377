/*
 * Shows a support form whose state lives in caller-owned MutableState holders, and submits it
 * through the API in a coroutine on the given scope. On success the fields are cleared, creating
 * is set false, a status message is set and the ticket list is reloaded. On failure only an error
 * message is set, so the typed text stays.
 */
package com.alrarel.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.alrarel.app.data.AlrarelApi
import com.alrarel.app.data.Ticket
import com.alrarel.app.ui.GradientButton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun SupportScreenContent(
    subject: MutableState<String>,
    message: MutableState<String>,
    scope: CoroutineScope,
    api: AlrarelApi,
    creating: MutableState<Boolean>,
    msg: MutableState<String?>,
    tickets: MutableState<List<Ticket>>
) {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // The setter lambda is remembered, so recomposition reuses one instance.
        Field("موضوع *", subject.value, remember { { subject.value = it } })
        // The message field is the only multi-line input.
        Field("پیام *", message.value, remember { { message.value = it } }, singleLine = false)
        GradientButton("ارسال تیکت") {
            scope.launch {
                val envelope = try {
                    // Priority is always sent as medium, and the text goes as typed with no empty
                    // check here.
                    api.createTicket(
                        mapOf(
                            "subject" to subject.value,
                            "message" to message.value,
                            "priority" to "medium",
                        )
                    )
                } catch (e: Throwable) {
                    // Any thrown error becomes null, so it shares the error branch with an
                    // unsuccessful response.
                    null
                }
                // Success must be exactly true: a null envelope or a null or false success goes to
                // the else branch.
                if (envelope?.success == true) {
                    subject.value = ""
                    message.value = ""
                    creating.value = false
                    msg.value = "تیکت ثبت شد"
                    reloadSupportTickets(api, tickets)
                } else {
                    msg.value = "خطا در ثبت تیکت"
                }
            }
        }
    }
}
