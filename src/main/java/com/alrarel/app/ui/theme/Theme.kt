/*
 * Builds the app's visual theme from four fixed theme specs, each pairing a general palette with a
 * messenger palette. AlrarelTheme looks up the spec for the theme id that a ThemeController
 * reports. After each composition it styles the system bars and window background from that
 * palette's dark flag. It also derives a Material colour scheme and typography from the same
 * palette, then publishes both palettes and the controller through composition locals around
 * MaterialTheme. Code inside the theme reads the palettes through the chroma and messenger
 * getters.
 */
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
/**
 * The messenger palette has the same fallback as the general one, so a screen previewed or
 * composed outside AlrarelTheme gets the chromic messenger colours.
 */
internal val LocalMessengerPalette = staticCompositionLocalOf<MessengerPalette> { AppThemes.chromic.messenger }
/**
 * There is no fallback here: reading the controller outside AlrarelTheme throws.
 */
internal val LocalThemeController = compositionLocalOf<ThemeController> { error("ThemeController missing") }

/**
 * Brush.horizontalGradient spreads the colours evenly from the left edge to the right edge of
 * whatever area the brush fills, so a list of four colours gives three equal bands of blending.
 */
internal fun chrome(colors: List<Color>) = Brush.horizontalGradient(colors)
/**
 * With no start or end given, linearGradient runs from the top-left corner toward the
 * bottom-right, so title and button brushes blend diagonally; both helpers currently build the
 * same two-stop brush.
 */
private fun title(a: Color, b: Color) = Brush.linearGradient(listOf(a, b))
private fun button(a: Color, b: Color) = Brush.linearGradient(listOf(a, b))
/**
 * These getters are composable, so they can only be read during composition, and each read
 * subscribes the caller to the nearest provided palette.
 */
val chroma: AlrarelPalette @Composable get() = LocalAlrarelPalette.current
val messenger: MessengerPalette @Composable get() = LocalMessengerPalette.current

/** The four themes of [AppThemeId], each a general palette plus a messenger palette. */
object AppThemes {
    /**
     * The chromic spec also serves as the default value of both palette locals, so any change here
     * also changes what unthemed code sees.
     */
    val chromic = AppThemeSpec(
        id = AppThemeId.Chromic,
        palette = AlrarelPalette(
            page = Color(0xFFF8FAFC), surface = Color(0xFFFFFFFF), glass = Color(0xCCFFFFFF),
            text = Color(0xFF0F172A), muted = Color(0xFF64748B),
            accent = Color(0xFF6366F1), accent2 = Color(0xFF8B5CF6), pink = Color(0xFFEC4899),
            like = Color(0xFFEF4444), cyan = Color(0xFF0891B2), gold = Color(0xFFF59E0B),
            line = Color(0xFFE2E8F0), detail = Color(0xFFF1F5F9), header = Color(0xF5FFFFFF),
            onAccent = Color(0xFFFFFFFF),
            chipIdle = Color(0xFFF1F5F9), chipIdleText = Color(0xFF334155), chipBorder = Color(0xFFE2E8F0),
            dockIdle = Color(0xFF94A3B8), cardTitle = Color(0xFF0F172A), cardMeta = Color(0xFF64748B),
            shareBg = Color(0xFFEEF2FF), shareTint = Color(0xFF6366F1),
            likeIdle = Color(0xFFF1F5F9), likeIdleText = Color(0xFF64748B),
            softAccent = Color(0xFFEEF2FF), iconWell = Color(0xFFEEF2FF), unreadBg = Color(0xFFEEF2FF),
            filterDisabled = Color(0xFFCBD5E1), shadow = Color(0x1A0F172A),
            glowA = Color(0x406366F1), glowB = Color(0x33EC4899),
            isDark = false,
            title = title(Color(0xFF6366F1), Color(0xFFEC4899)),
            button = button(Color(0xFF6366F1), Color(0xFF8B5CF6)),
            chromeLine = chrome(listOf(Color(0xFF6366F1), Color(0xFF8B5CF6), Color(0xFFEC4899), Color(0xFF06B6D4))),
        ),
        messenger = MessengerPalette(
            page = Color(0xFFFFFFFF), header = Color(0xFF008069), headerLight = Color(0xFF00A884),
            listBg = Color(0xFFFFFFFF), thread = Color(0xFFEFEAE2),
            ownBubble = Color(0xFFD9FDD3), otherBubble = Color(0xFFFFFFFF),
            text = Color(0xFF111B21), muted = Color(0xFF667781), green = Color(0xFF25D366),
            send = Color(0xFF00A884), inputBar = Color(0xFFF0F2F5), divider = Color(0xFFE9EDEF),
            selected = Color(0xFFF0F2F5), onHeader = Color(0xFFFFFFFF),
        ),
    )

    /**
     * Gold is a light theme: with isDark false, AlrarelTheme picks lightColorScheme and light
     * system bar styles for it.
     */
    val gold = AppThemeSpec(
        id = AppThemeId.Gold,
        palette = AlrarelPalette(
            page = Color(0xFFFFFBF0), surface = Color(0xFFFFFFFF), glass = Color(0xCCFFFDF7),
            text = Color(0xFF292524), muted = Color(0xFF78716C),
            accent = Color(0xFFB45309), accent2 = Color(0xFFD97706), pink = Color(0xFFDB2777),
            like = Color(0xFFDC2626), cyan = Color(0xFF0E7490), gold = Color(0xFFC9A227),
            line = Color(0xFFEADFC8), detail = Color(0xFFF5EFE0), header = Color(0xF5FFFBF0),
            onAccent = Color(0xFFFFFFFF),
            chipIdle = Color(0xFFF5EFE0), chipIdleText = Color(0xFF44403C), chipBorder = Color(0xFFEADFC8),
            dockIdle = Color(0xFFA8A29E), cardTitle = Color(0xFF292524), cardMeta = Color(0xFF78716C),
            shareBg = Color(0xFFFEF3C7), shareTint = Color(0xFFB45309),
            likeIdle = Color(0xFFF5EFE0), likeIdleText = Color(0xFF78716C),
            softAccent = Color(0xFFFEF3C7), iconWell = Color(0xFFFEF3C7), unreadBg = Color(0xFFFFF7DC),
            filterDisabled = Color(0xFFD6D3D1), shadow = Color(0x1A78350F),
            glowA = Color(0x40F59E0B), glowB = Color(0x33FEDA75),
            isDark = false,
            title = title(Color(0xFF8A6D00), Color(0xFFC9A227)),
            button = button(Color(0xFFB45309), Color(0xFFD97706)),
            chromeLine = chrome(listOf(Color(0xFF8A6D00), Color(0xFFC9A227), Color(0xFFFEDA75), Color(0xFFC9A227))),
        ),
        messenger = MessengerPalette(
            page = Color(0xFFFFFBF0), header = Color(0xFF8A6D00), headerLight = Color(0xFFC9A227),
            listBg = Color(0xFFFFFDF7), thread = Color(0xFFF5EEDC),
            ownBubble = Color(0xFFFDEFC3), otherBubble = Color(0xFFFFFFFF),
            text = Color(0xFF292524), muted = Color(0xFF78716C), green = Color(0xFF16A34A),
            send = Color(0xFFB45309), inputBar = Color(0xFFF5EFE0), divider = Color(0xFFEADFC8),
            selected = Color(0xFFF5EFE0), onHeader = Color(0xFFFFFFFF),
        ),
    )

    /**
     * Setting isDark to true is what switches AlrarelTheme to darkColorScheme and to dark system
     * bar styles with light icons.
     */
    val dark = AppThemeSpec(
        id = AppThemeId.Dark,
        palette = AlrarelPalette(
            page = Color(0xFF0C0A14), surface = Color(0xFF17151F), glass = Color(0xCC17151F),
            text = Color(0xFFF1F5F9), muted = Color(0xFF94A3B8),
            accent = Color(0xFF818CF8), accent2 = Color(0xFFA78BFA), pink = Color(0xFFF472B6),
            like = Color(0xFFF87171), cyan = Color(0xFF22D3EE), gold = Color(0xFFFBBF24),
            line = Color(0xFF2A2735), detail = Color(0xFF201D2A), header = Color(0xF20C0A14),
            onAccent = Color(0xFF0C0A14),
            chipIdle = Color(0xFF201D2A), chipIdleText = Color(0xFFCBD5E1), chipBorder = Color(0xFF2A2735),
            dockIdle = Color(0xFF64748B), cardTitle = Color(0xFFF1F5F9), cardMeta = Color(0xFF94A3B8),
            shareBg = Color(0xFF1E1B4B), shareTint = Color(0xFFA5B4FC),
            likeIdle = Color(0xFF201D2A), likeIdleText = Color(0xFF94A3B8),
            softAccent = Color(0xFF1E1B4B), iconWell = Color(0xFF1E1B4B), unreadBg = Color(0xFF1A1830),
            filterDisabled = Color(0xFF334155), shadow = Color(0x66000000),
            glowA = Color(0x33818CF8), glowB = Color(0x1AA78BFA),
            isDark = true,
            title = title(Color(0xFFA5B4FC), Color(0xFFC4B5FD)),
            button = button(Color(0xFF818CF8), Color(0xFFA78BFA)),
            chromeLine = chrome(listOf(Color(0xFF818CF8), Color(0xFFA78BFA), Color(0xFFF472B6))),
        ),
        messenger = MessengerPalette(
            page = Color(0xFF0C0A14), header = Color(0xFF17151F), headerLight = Color(0xFF201D2A),
            listBg = Color(0xFF0C0A14), thread = Color(0xFF0F0D18),
            ownBubble = Color(0xFF3730A3), otherBubble = Color(0xFF201D2A),
            text = Color(0xFFF1F5F9), muted = Color(0xFF94A3B8), green = Color(0xFF22C55E),
            send = Color(0xFF818CF8), inputBar = Color(0xFF17151F), divider = Color(0xFF2A2735),
            selected = Color(0xFF201D2A), onHeader = Color(0xFFF1F5F9),
        ),
    )

    /**
     * Neon is the second dark theme and follows the same isDark path as the dark spec.
     */
    val neon = AppThemeSpec(
        id = AppThemeId.Neon,
        palette = AlrarelPalette(
            page = Color(0xFF07040F), surface = Color(0xFF120B22), glass = Color(0xCC120B22),
            text = Color(0xFFF5F3FF), muted = Color(0xFFA1A1C2),
            accent = Color(0xFF00E5FF), accent2 = Color(0xFFFF2BD6), pink = Color(0xFFFF2BD6),
            like = Color(0xFFFF3D71), cyan = Color(0xFF00E5FF), gold = Color(0xFFFFE600),
            line = Color(0xFF2E1F4D), detail = Color(0xFF1B1233), header = Color(0xF207040F),
            onAccent = Color(0xFF07040F),
            chipIdle = Color(0xFF1B1233), chipIdleText = Color(0xFFE0DBFF), chipBorder = Color(0xFF3B2A66),
            dockIdle = Color(0xFF6B5F99), cardTitle = Color(0xFFF5F3FF), cardMeta = Color(0xFFA1A1C2),
            shareBg = Color(0xFF0D2A33), shareTint = Color(0xFF00E5FF),
            likeIdle = Color(0xFF1B1233), likeIdleText = Color(0xFFA1A1C2),
            softAccent = Color(0xFF1A1040), iconWell = Color(0xFF0D2A33), unreadBg = Color(0xFF1A1040),
            filterDisabled = Color(0xFF3B2A66), shadow = Color(0x6600E5FF),
            glowA = Color(0x4000E5FF), glowB = Color(0x40FF2BD6),
            isDark = true,
            title = title(Color(0xFF00E5FF), Color(0xFFFF2BD6)),
            button = button(Color(0xFF00E5FF), Color(0xFFFF2BD6)),
            chromeLine = chrome(listOf(Color(0xFF00E5FF), Color(0xFFFF2BD6), Color(0xFFFFE600))),
        ),
        messenger = MessengerPalette(
            page = Color(0xFF07040F), header = Color(0xFF120B22), headerLight = Color(0xFF1B1233),
            listBg = Color(0xFF07040F), thread = Color(0xFF0A0616),
            ownBubble = Color(0xFF5B0F6E), otherBubble = Color(0xFF1B1233),
            text = Color(0xFFF5F3FF), muted = Color(0xFFA1A1C2), green = Color(0xFF39FF88),
            send = Color(0xFF00E5FF), inputBar = Color(0xFF120B22), divider = Color(0xFF2E1F4D),
            selected = Color(0xFF1B1233), onHeader = Color(0xFFF5F3FF),
        ),
    )

    /**
     * The when has no else branch, so it must be exhaustive over AppThemeId, and adding a new id
     * will not compile until a spec is mapped here.
     */
    fun of(id: AppThemeId): AppThemeSpec = when (id) {
        AppThemeId.Chromic -> chromic
        AppThemeId.Gold -> gold
        AppThemeId.Dark -> dark
        AppThemeId.Neon -> neon
    }
}

@Composable
fun AlrarelTheme(session: Session, content: @Composable () -> Unit) {
    // The controller is remembered without keys, so it is created once when AlrarelTheme enters
    // composition and keeps the first session, even if a different session is passed later.
    val controller = remember { ThemeController(session) }
    // The spec is looked up again on every recomposition from whatever themeId the controller
    // reports at that moment; the palette and messenger values below are taken from it.
    val spec = AppThemes.of(controller.themeId)
    val palette = spec.palette
    val messenger = spec.messenger

    val view = LocalView.current
    // SideEffect runs after every successful composition of this function, so the bar styles and
    // window background are reapplied each time the palette may have changed.
    SideEffect {
        // If the view's context is not itself a ComponentActivity, for example a wrapped context,
        // the bar styling is skipped entirely rather than failing.
        val activity = view.context as? ComponentActivity ?: return@SideEffect
        // Only the isDark flag picks these colours, so both dark themes get identical bar colours,
        // and so do both light themes.
        val status = AndroidColor.parseColor(if (palette.isDark) "#07040F" else "#F8FAFC")
        val navigation = AndroidColor.parseColor(if (palette.isDark) "#07040F" else "#FFFFFF")
        // SystemBarStyle.dark gives light bar icons and SystemBarStyle.light gives dark ones. The
        // light style receives the same colour for both of its scrim arguments, so its bar colour
        // does not depend on which variant the library applies.
        activity.enableEdgeToEdge(
            statusBarStyle = if (palette.isDark) SystemBarStyle.dark(status) else SystemBarStyle.light(status, status),
            navigationBarStyle = if (palette.isDark) SystemBarStyle.dark(navigation) else SystemBarStyle.light(navigation, navigation),
        )
        // Match the window background to the status bar colour
        activity.window.decorView.setBackgroundColor(status)
    }

    // Only these Material roles come from the palette; every other colour role keeps the library
    // default of the light or dark scheme chosen here.
    val colors = if (palette.isDark)
        darkColorScheme(primary = palette.accent, onPrimary = palette.onAccent, secondary = palette.pink, tertiary = palette.gold, background = palette.page, onBackground = palette.text, surface = palette.surface, onSurface = palette.text, surfaceVariant = palette.detail, outline = palette.line)
    else
        lightColorScheme(primary = palette.accent, onPrimary = palette.onAccent, secondary = palette.pink, tertiary = palette.gold, background = palette.page, onBackground = palette.text, surface = palette.surface, onSurface = palette.text, surfaceVariant = palette.detail, outline = palette.line)
    // Each style carries a palette colour, so text using these styles takes the theme's colour
    // unless the call site overrides it. bodyMedium uses the muted colour rather than the main
    // text colour. Styles not listed keep Material defaults.
    val type = Typography(
        headlineLarge = TextStyle(color = palette.text, fontSize = 30.sp, fontWeight = FontWeight.Bold),
        headlineMedium = TextStyle(color = palette.text, fontSize = 22.sp, fontWeight = FontWeight.SemiBold),
        titleLarge = TextStyle(color = palette.text, fontSize = 18.sp, fontWeight = FontWeight.SemiBold),
        bodyLarge = TextStyle(color = palette.text, fontSize = 16.sp, lineHeight = 24.sp),
        bodyMedium = TextStyle(color = palette.muted, fontSize = 14.sp, lineHeight = 22.sp),
        labelLarge = TextStyle(color = palette.text, fontSize = 13.sp, fontWeight = FontWeight.Medium),
    )
    // The providers wrap MaterialTheme, so everything inside, including the press feedback
    // wrapper, sees the palettes and controller; on recomposition with a new spec the static
    // palette locals invalidate the whole subtree.
    CompositionLocalProvider(LocalAlrarelPalette provides palette, LocalMessengerPalette provides messenger, LocalThemeController provides controller) {
        // The caller's content is passed to ProvidePressFeedback and rendered inside it, nested
        // within MaterialTheme so it also sees the colour scheme and typography built above.
        MaterialTheme(colorScheme = colors, typography = type) { ProvidePressFeedback(content) }
    }
}
