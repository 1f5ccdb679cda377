package com.alrarel.app.ui.screens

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
fun ProfileScreen(api: AlrarelApi, session: Session, onLogout: () -> Unit) {
    var me by remember { mutableStateOf<AuthUser?>(null) }
    var verified by remember { mutableStateOf(false) }

    // Keyed on Unit, the fetch runs once on entering composition, not on each recomposition.
    LaunchedEffect(Unit) {
        // A failed request leaves me null, so the name falls back to the session, then a fixed
        // label.
        me = runCatching { api.me().data }.getOrNull()
        // Fall back to the own profile only when the account itself is not marked verified
        verified = me?.isVerified == true || runCatching {
            api.myProfile().data?.isVerified
        }.getOrNull() == true
    }
    // Copied into a local because a delegated state property cannot be smart-cast.
    val u = me
    val name = u?.displayName ?: session.displayName ?: "کاربر کارتفا"

    Column(
        Modifier.fillMaxSize().padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        GradientTitle("حساب من", 24)
        Avatar(null, name, 88)
        VerifiedNameRow(verified, fontSize = 20.dp) {
            Text(name, color = chroma.text, fontSize = 20.sp)
        }
        val phone = u?.phone ?: ""
        if (phone.isNotBlank()) Text(phone, color = chroma.muted)
        // The == true check proves u is non-null, so u.username needs no safe call.
        if (u?.username?.isNotBlank() == true) Text("@${u.username}", color = chroma.cyan, fontSize = 13.sp)

        GlassCard(Modifier.fillMaxWidth()) { }
        Spacer(Modifier.height(8.dp))
        GradientButton("خروج از حساب") {
            // Session is cleared before onLogout, so the caller already sees a signed-out session.
            session.clear(); onLogout()
        }
    }
}
