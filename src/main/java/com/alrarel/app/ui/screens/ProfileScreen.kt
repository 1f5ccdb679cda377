/*
 * Shows the signed-in user's account screen. The top part has the avatar, name, verified badge,
 * phone and username. Below it a card holds avatar upload, display name and email editing, links
 * to appearance and account deletion, a logout button and a delete confirmation dialog. Two
 * effects run once. The first loads the user and the verified flag. The second fills the editable
 * fields from the account endpoint. Each editable value lives in a remembered MutableState holder
 * passed to the helper objects (AvatarUpload, AccountSaveClick, the DeleteAccount actions), which
 * read and write those holders so the screen recomposes.
 */
package com.alrarel.app.ui.screens

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.TextButton
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.launch
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.alrarel.app.data.AuthUser
import com.alrarel.app.data.AlrarelApi
import com.alrarel.app.data.Session
import com.alrarel.app.ui.Avatar
import com.alrarel.app.ui.GlassCard
import com.alrarel.app.ui.GradientButton
import com.alrarel.app.ui.GradientTitle
import com.alrarel.app.ui.VerifiedNameRow
import com.alrarel.app.ui.theme.chroma

@Composable
fun ProfileScreen(api: AlrarelApi, session: Session, onLogout: () -> Unit, onAppearance: () -> Unit) {
    // Stays null if api.me() fails, so the header falls back to session values.
    var me by remember { mutableStateOf<AuthUser?>(null) }
    var verified by remember { mutableStateOf(false) }

    LaunchedEffect(Unit) {
        // runCatching turns a thrown request error into null instead of ending the effect with an
        // exception.
        me = runCatching { api.me().data }.getOrNull()
        // Fall back to the own profile only when the account itself is not marked verified
        verified = me?.isVerified == true || runCatching {
            api.myProfile().data?.isVerified
        }.getOrNull() == true
    }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // Seeded from the session so the field is not empty while the account request runs. The second
    // effect then overwrites it, with an empty string if the server has no name.
    val displayName = remember { mutableStateOf(session.displayName.orEmpty()) }
    // Starts empty because the email comes only from the account endpoint.
    val email = remember { mutableStateOf("") }
    val avatarUrl = remember { mutableStateOf(session.avatarUrl.orEmpty()) }
    val saving = remember { mutableStateOf(false) }
    val uploading = remember { mutableStateOf(false) }
    // Latest status text from an upload or a save, shown under the save button; null shows
    // nothing.
    val msg = remember { mutableStateOf<String?>(null) }
    val deleteOpen = remember { mutableStateOf(false) }
    val deleteConfirm = remember { mutableStateOf("") }
    val deleteBusy = remember { mutableStateOf(false) }
    val deleteError = remember { mutableStateOf<String?>(null) }
    LaunchedEffect(Unit) {
        // The account may come wrapped in an "account" field.
        val data = runCatching { api.account().data }.getOrNull() ?: return@LaunchedEffect
        val a = data.account ?: data
        displayName.value = a.displayName.orEmpty()
        email.value = a.email.orEmpty()
        // Unlike the name, only a non-blank URL replaces the avatar, so an empty server value
        // keeps the session avatar.
        a.avatarUrl?.takeIf { it.isNotBlank() }?.let { avatarUrl.value = it }
    }
    // GetContent delivers null when the picker is dismissed, and nothing is launched then. The
    // upload runs in the composition's scope, so it is cancelled when the screen leaves
    // composition.
    val avatarPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch { AvatarUpload(session, uploading, msg, context, uri, api, avatarUrl).upload() }
    }
    val u = me
    // Order is server display name, then session name, then a fixed default label.
    val name = u?.displayName ?: session.displayName ?: "کاربر کارتفا"

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        GradientTitle("حساب من", 24)
        // A blank URL is passed to Avatar as null.
        Avatar(avatarUrl.value.ifBlank { null }, name, 88)
        VerifiedNameRow(verified, fontSize = 20.dp) {
            Text(name, color = chroma.text, fontSize = 20.sp)
        }
        val phone = u?.phone ?: ""
        if (phone.isNotBlank()) Text(phone, color = chroma.muted)
        // The username gets an @ prefix and appears only when it is non-blank.
        if (u?.username?.isNotBlank() == true) Text("@${u.username}", color = chroma.cyan, fontSize = 13.sp)

        GlassCard(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                SmallBtn(if (uploading.value) "در حال بارگذاری تصویر…" else "تغییر تصویر حساب", chroma.accent, Modifier.fillMaxWidth()) {
                    // Keeps a second picker from opening while an upload is in flight.
                    if (!uploading.value) avatarPicker.launch("image/*")
                }
                Field("نام نمایشی", displayName.value, { displayName.value = it })
                Field("ایمیل", email.value, { email.value = it })
                GradientButton(
                    if (saving.value) "در حال ذخیره…" else "ذخیره حساب",
                    enabled = !saving.value,
                    onClick = AccountSaveClick(scope, session, saving, msg, api, displayName, email),
                )
                msg.value?.let { Text(it, color = chroma.accent, fontSize = 13.sp) }
                Text("ظاهر برنامه", color = chroma.text, modifier = Modifier.fillMaxWidth().clickable(onClick = onAppearance).padding(vertical = 8.dp))
                Text(
                    "حذف حساب کاربری",
                    color = chroma.like,
                    modifier = Modifier.fillMaxWidth().clickable(onClick = DeleteAccountResetAction(deleteConfirm, deleteError, deleteOpen)).padding(vertical = 8.dp),
                )
            }
        }
        Spacer(Modifier.height(8.dp))
        GradientButton("خروج از حساب") {
            // The session is cleared before the logout callback runs.
            session.clear(); onLogout()
        }
    }
    // The dialog is composed only while deleteOpen is true, so setting it false removes it.
    if (deleteOpen.value) {
        AlertDialog(
            // While the request runs the dialog stays up.
            onDismissRequest = if (deleteBusy.value) EmptyAction else DeleteAccountCloseAction(deleteOpen),
            title = { Text("حذف حساب کاربری") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("حساب، کارت‌ها و پیام‌های شما برای همیشه حذف می‌شوند. برای تایید، کلمه «حذف» را بنویسید.")
                    Field("کلمه تایید", deleteConfirm.value, DeleteAccountConfirmChange(deleteConfirm))
                    deleteError.value?.let { ErrorText(it) }
                }
            },
            confirmButton = {
                TextButton(
                    onClick = DeleteAccountLaunchAction(scope, api, onLogout, deleteBusy, deleteError, deleteConfirm, deleteOpen),
                    enabled = !deleteBusy.value && deleteConfirm.value.isNotBlank(),
                ) { DeleteAccountLabel(chroma.like, deleteBusy) }
            },
            dismissButton = { TextButton(onClick = DeleteAccountCloseAction(deleteOpen)) { Text("انصراف") } },
        )
    }
}
