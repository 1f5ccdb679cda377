package com.alrarel.app.ui.theme

import android.graphics.Color as AndroidColor
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.enableEdgeToEdge
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.alrarel.app.data.Session
import com.alrarel.app.ui.ProvidePressFeedback

/**
 * Reading either palette outside AlrarelTheme falls back to the chromic theme instead of failing.
 * Static locals recompose the whole subtree when the palette changes.
 */
internal val LocalAlrarelPalette = staticCompositionLocalOf<AlrarelPalette> { AppThemes.chromic.palette }
internal val LocalMessengerPalette = staticCompositionLocalOf<MessengerPalette> { AppThemes.chromic.messenger }
/**
 * There is no fallback here: reading the controller outside AlrarelTheme throws.
 */
internal val LocalThemeController = compositionLocalOf<ThemeController> { error("ThemeController missing") }

internal fun chrome(colors: List<Color>) = Brush.horizontalGradient(colors)
private fun title(a: Color, b: Color) = Brush.linearGradient(listOf(a, b))
private fun button(a: Color, b: Color) = Brush.linearGradient(listOf(a, b))
val Chroma: AlrarelPalette @Composable get() = LocalAlrarelPalette.current
val Messenger: MessengerPalette @Composable get() = LocalMessengerPalette.current

@Composable
fun AlrarelTheme(session: Session, content: @Composable () -> Unit) {
    // This is remembered without keys, so a different session passed on recomposition is ignored
    // and the first controller stays.
    val controller = remember { ThemeController(session) }
    val spec = AppThemes.of(controller.themeId)
    val p = spec.palette
    val messenger = spec.messenger

    val view = LocalView.current
    // SideEffect runs after every successful composition, so the bar colours follow each theme
    // switch.
    SideEffect {
        // If the context is not a ComponentActivity, for example a wrapper, bar styling is skipped
        // entirely.
        val activity = view.context as? ComponentActivity ?: return@SideEffect
        val status = AndroidColor.parseColor(if (p.isDark) "#07040F" else "#F8FAFC")
        val navigation = AndroidColor.parseColor(if (p.isDark) "#07040F" else "#FFFFFF")
        // In light mode one colour is passed as both scrims, so the bars look the same whatever
        // the system dark setting is.
        activity.enableEdgeToEdge(
            statusBarStyle = if (p.isDark) SystemBarStyle.dark(status) else SystemBarStyle.light(status, status),
            navigationBarStyle = if (p.isDark) SystemBarStyle.dark(navigation) else SystemBarStyle.light(navigation, navigation),
        )
        // Match the window background to the status bar colour
        (view.context as? android.app.Activity)?.window?.let { it.decorView.setBackgroundColor(status) }
    }

    // Roles not set here keep the Material defaults for the chosen light or dark scheme.
    val colors = if (p.isDark)
        darkColorScheme(primary = p.accent, onPrimary = p.onAccent, secondary = p.pink, tertiary = p.gold, background = p.page, onBackground = p.text, surface = p.surface, onSurface = p.text, surfaceVariant = p.detail, outline = p.line)
    else
        lightColorScheme(primary = p.accent, onPrimary = p.onAccent, secondary = p.pink, tertiary = p.gold, background = p.page, onBackground = p.text, surface = p.surface, onSurface = p.text, surfaceVariant = p.detail, outline = p.line)
    val type = Typography(
        headlineLarge = TextStyle(color = p.text, fontSize = 30.sp, fontWeight = FontWeight.Bold),
        headlineMedium = TextStyle(color = p.text, fontSize = 22.sp, fontWeight = FontWeight.SemiBold),
        titleLarge = TextStyle(color = p.text, fontSize = 18.sp, fontWeight = FontWeight.SemiBold),
        bodyLarge = TextStyle(color = p.text, fontSize = 16.sp, lineHeight = 24.sp),
        bodyMedium = TextStyle(color = p.muted, fontSize = 14.sp, lineHeight = 22.sp),
        labelLarge = TextStyle(color = p.text, fontSize = 13.sp, fontWeight = FontWeight.Medium),
    )
    CompositionLocalProvider(LocalAlrarelPalette provides p, LocalMessengerPalette provides messenger, LocalThemeController provides controller) {
        MaterialTheme(colorScheme = colors, typography = type) { ProvidePressFeedback(content) }
    }
}
