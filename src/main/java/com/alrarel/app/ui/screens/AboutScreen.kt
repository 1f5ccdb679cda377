package com.alrarel.app.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.alrarel.app.BuildConfig
import com.alrarel.app.R
import com.alrarel.app.ui.ScreenHeader
import com.alrarel.app.ui.openWebsite
import com.alrarel.app.ui.theme.chroma

/** Logo, app name, version and the site link. */
@Composable
internal fun AboutScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    Column(Modifier.fillMaxSize()) {
        ScreenHeader("درباره برنامه", onBack)
        Column(
            Modifier.fillMaxWidth().padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Image(painterResource(R.drawable.alrarel_logo), contentDescription = null, modifier = Modifier.height(72.dp))
            Text(stringResource(R.string.app_name), color = chroma.text, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            Text("نسخه ${BuildConfig.VERSION_NAME}", color = chroma.muted, fontSize = 13.sp)
            Text("www.alrarel.com", color = chroma.accent, fontSize = 14.sp, modifier = Modifier.clickable { openWebsite(context) })
        }
    }
}
