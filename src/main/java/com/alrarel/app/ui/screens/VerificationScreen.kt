package com.alrarel.app.ui.screens

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.alrarel.app.data.AlrarelApi
import com.alrarel.app.data.VerificationData
import com.alrarel.app.ui.GlassCard
import com.alrarel.app.ui.GradientButton
import com.alrarel.app.ui.ScreenHeader
import com.alrarel.app.ui.theme.chroma
import kotlinx.coroutines.launch

/** Verification status with the admin's notes, and the request form while none is verified or pending. */
@Composable
internal fun VerificationScreen(api: AlrarelApi, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val data = remember { mutableStateOf<VerificationData?>(null) }
    val fullName = remember { mutableStateOf("") }
    val nationalId = remember { mutableStateOf("") }
    val bizName = remember { mutableStateOf("") }
    val bizAddress = remember { mutableStateOf("") }
    val docs = remember { mutableStateOf<List<String>>(emptyList()) }
    val submitting = remember { mutableStateOf(false) }
    val msg = remember { mutableStateOf<String?>(null) }
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch { uploadDocument(context, uri, api, docs, msg) }
    }
    LaunchedEffect(Unit) { data.value = runCatching { api.verification().data }.getOrNull() }

    Column(Modifier.fillMaxSize()) {
        ScreenHeader("احراز هویت", onBack)
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            val v = data.value
            val request = v?.request
            GlassCard(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    when {
                        v?.isVerified == true -> Text("حساب شما تایید شده است ✓", color = chroma.accent, fontWeight = FontWeight.Bold)
                        request != null -> {
                            Text("درخواست شما", color = chroma.text, fontWeight = FontWeight.Bold)
                            StatusChip(request.status, request.adminNotes)
                        }
                        else -> Text("حساب شما هنوز تایید نشده است", color = chroma.muted, fontSize = 13.sp)
                    }
                }
            }
            // A verified account or a request under review has nothing to send.
            if (v != null && !v.isVerified && request?.status != "pending") {
                Field("نام و نام خانوادگی *", fullName.value, { fullName.value = it })
                Field("کد ملی *", nationalId.value, { nationalId.value = it })
                Field("نام کسب‌وکار", bizName.value, { bizName.value = it })
                Field("آدرس کسب‌وکار", bizAddress.value, { bizAddress.value = it }, singleLine = false)
                GlassCard(Modifier.fillMaxWidth()) { VerificationDocsContent(docs, picker) }
                GradientButton(
                    if (submitting.value) "در حال ارسال…" else "ارسال درخواست",
                    enabled = !submitting.value,
                    onClick = VerificationSubmitAction(
                        scope, submitting, msg, fullName, nationalId, bizName, bizAddress, docs, api, data,
                    ),
                )
            }
            msg.value?.let { Text(it, color = chroma.accent, fontSize = 13.sp) }
        }
    }
}
