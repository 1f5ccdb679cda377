package com.alrarel.app.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.alrarel.app.data.AlrarelApi
import com.alrarel.app.data.Ticket
import com.alrarel.app.data.TicketDetailData
import com.alrarel.app.data.apiMessage
import com.alrarel.app.ui.EmptyHint
import com.alrarel.app.ui.GlassCard
import com.alrarel.app.ui.GradientButton
import com.alrarel.app.ui.ScreenHeader
import com.alrarel.app.ui.theme.chroma
import kotlinx.coroutines.launch

/**
 * Support tickets: the list with a new-ticket form, or the ticket [openId] holds (0 = none) with its
 * replies, a reply box and closing. Back from a ticket returns to the list.
 */
@Composable
internal fun SupportScreen(api: AlrarelApi, openId: MutableLongState, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    val tickets = remember { mutableStateOf<List<Ticket>>(emptyList()) }
    val creating = remember { mutableStateOf(false) }
    val subject = remember { mutableStateOf("") }
    val message = remember { mutableStateOf("") }
    val msg = remember { mutableStateOf<String?>(null) }
    LaunchedEffect(Unit) { reloadSupportTickets(api, tickets) }
    BackHandler(enabled = openId.longValue != 0L) { openId.longValue = 0L }

    Column(Modifier.fillMaxSize()) {
        ScreenHeader("پشتیبانی", if (openId.longValue != 0L) ({ openId.longValue = 0L }) else onBack)
        if (openId.longValue != 0L) {
            SupportTicketDetail(api, openId.longValue, tickets)
            return@Column
        }
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            GradientButton(if (creating.value) "انصراف" else "تیکت جدید") { creating.value = !creating.value }
            if (creating.value) GlassCard(Modifier.fillMaxWidth()) { SupportScreenContent(subject, message, scope, api, creating, msg, tickets) }
            msg.value?.let { Text(it, color = chroma.accent, fontSize = 13.sp) }
            if (tickets.value.isEmpty()) EmptyHint("تیکتی ندارید")
            tickets.value.forEach { t ->
                GlassCard(Modifier.fillMaxWidth(), SupportTicketOpenAction(t, openId)) {
                    Row(Modifier.fillMaxWidth().padding(12.dp), horizontalArrangement = Arrangement.SpaceBetween) {
                        Column(Modifier.weight(1f)) {
                            Text(t.subject.orEmpty(), color = chroma.text, fontWeight = FontWeight.Bold)
                            Text("${t.ticketNumber.orEmpty()} · ${t.updatedAt.orEmpty()}", color = chroma.muted, fontSize = 11.sp)
                        }
                        Text(ticketStatusLabel(t.status), color = chroma.accent, fontSize = 12.sp)
                    }
                }
            }
        }
    }
}

/** One ticket: its replies, a reply box while open, and closing it. */
@Composable
private fun SupportTicketDetail(api: AlrarelApi, id: Long, tickets: MutableState<List<Ticket>>) {
    val scope = rememberCoroutineScope()
    val detail = remember(id) { mutableStateOf<TicketDetailData?>(null) }
    val reply = remember(id) { mutableStateOf("") }
    val msg = remember(id) { mutableStateOf<String?>(null) }
    val reload: suspend () -> Unit = {
        runCatching { api.ticket(id).data }
            .onSuccess { detail.value = it }
            .onFailure { msg.value = it.apiMessage("دریافت تیکت ناموفق بود") }
    }
    LaunchedEffect(id) { reload() }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        val t = detail.value?.ticket
        if (t != null) {
            Text(t.subject.orEmpty(), color = chroma.text, fontSize = 17.sp, fontWeight = FontWeight.Bold)
            Text("${t.ticketNumber.orEmpty()} · ${ticketStatusLabel(t.status)}", color = chroma.muted, fontSize = 12.sp)
        }
        detail.value?.replies.orEmpty().forEach { r ->
            GlassCard(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(12.dp)) {
                    Text(r.name.orEmpty(), color = if (r.isAdmin) chroma.accent else chroma.text, fontWeight = FontWeight.Bold, fontSize = 13.sp)
                    Text(r.text.orEmpty(), color = chroma.text, fontSize = 14.sp)
                    Text(r.createdAt.orEmpty(), color = chroma.muted, fontSize = 11.sp)
                }
            }
        }
        if (t != null && t.status != "closed") {
            Field("پاسخ", reply.value, { reply.value = it }, singleLine = false)
            GradientButton("ارسال پاسخ", enabled = reply.value.isNotBlank()) {
                scope.launch {
                    runCatching { api.replyTicket(id, mapOf("message" to reply.value)) }
                        .onSuccess { reply.value = ""; msg.value = it.data?.message }
                        .onFailure { msg.value = it.apiMessage("ارسال پاسخ ناموفق بود") }
                    reload()
                }
            }
            SmallBtn("بستن تیکت", chroma.muted) {
                scope.launch {
                    runCatching { api.ticketStatus(id, mapOf("status" to "closed")) }
                        .onSuccess { msg.value = it.data?.message }
                        .onFailure { msg.value = it.apiMessage("بستن تیکت ناموفق بود") }
                    reload()
                    reloadSupportTickets(api, tickets)
                }
            }
        }
        msg.value?.let { Text(it, color = chroma.accent, fontSize = 13.sp) }
    }
}

private fun ticketStatusLabel(status: String?) = when (status) {
    "closed" -> "بسته"
    "answered" -> "پاسخ داده شده"
    else -> "باز"
}

/** Reloads the user's tickets; a failed request keeps what is shown. */
internal suspend fun reloadSupportTickets(api: AlrarelApi, tickets: MutableState<List<Ticket>>) {
    runCatching { api.tickets().data }.getOrNull()?.let { tickets.value = it.tickets }
}
