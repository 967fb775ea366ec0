package site.fendetro.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.SideEffect

/**
 * Wrap the app in the Orthodox design system. One entry point, [mode] picks the
 * colour set, which is also published to [Tokens]. The Material 3 scheme is
 * derived from the same colours so stock components match too.
 */
@Composable
fun OrthodoxTheme(mode: ThemeMode = ThemeMode.SYSTEM, content: @Composable () -> Unit) {
    val dark = when (mode) {
        ThemeMode.DARK -> true
        ThemeMode.LIGHT -> false
        // This follows the current configuration, so changing the device setting recomposes with
        // the other set.
        ThemeMode.SYSTEM -> isSystemInDarkTheme()
    }
    val c = if (dark) darkColors else lightColors
    // Publish the active palette to Tokens after each successful composition,
    // rather than mutating global state from the composition body itself.
    SideEffect { Tokens.colors = c }

    // This reads darkColors/lightColors directly, but the same dark flag picks c, so the scheme
    // always matches the published palette.
    val scheme = if (dark) darkColorScheme(
        primary = Tokens.gold,
        onPrimary = darkColors.canvas,
        background = darkColors.canvas,
        onBackground = darkColors.textPrimary,
        surface = darkColors.surface,
        onSurface = darkColors.textPrimary,
        outline = darkColors.hairline,
    ) else lightColorScheme(
        primary = Tokens.gold,
        onPrimary = lightColors.canvas,
        background = lightColors.canvas,
        onBackground = lightColors.textPrimary,
        surface = lightColors.surface,
        onSurface = lightColors.textPrimary,
        outline = lightColors.hairline,
    )

    MaterialTheme(colorScheme = scheme) {
        // This sets the default text colour for content outside any Surface, which sets its own.
        CompositionLocalProvider(LocalContentColor provides c.textPrimary) {
            content()
        }
    }
}
