package com.alrarel.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.alrarel.app.ui.ClickFeedback
import com.alrarel.app.ui.GlassCard
import com.alrarel.app.ui.ScreenHeader
import com.alrarel.app.ui.theme.AppThemeId
import com.alrarel.app.ui.theme.LocalThemeController
import com.alrarel.app.ui.theme.chroma

/** The app themes, the current one checked (a tap applies and stores it), and the click-sound switch. */
@Composable
internal fun AppearanceScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val controller = LocalThemeController.current
    val sound = remember { mutableStateOf(ClickFeedback.soundEnabled(context)) }

    Column(Modifier.fillMaxSize()) {
        ScreenHeader("ظاهر برنامه", onBack)
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            AppThemeId.entries.forEach { theme ->
                GlassCard(Modifier.fillMaxWidth(), { controller.select(theme) }) {
                    Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                        RadioButton(selected = controller.themeId == theme, onClick = { controller.select(theme) })
                        Column(Modifier.weight(1f)) {
                            Text(theme.title, color = chroma.text, fontWeight = FontWeight.Bold)
                            Text(theme.subtitle, color = chroma.muted, fontSize = 12.sp)
                        }
                    }
                }
            }
            GlassCard(Modifier.fillMaxWidth()) {
                Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("صدای کلیک", color = chroma.text, modifier = Modifier.weight(1f))
                    Switch(checked = sound.value, onCheckedChange = {
                        ClickFeedback.setSoundEnabled(context, it)
                        sound.value = it
                    })
                }
            }
        }
    }
}
