/*
 * Sets the app's Material 3 look: one fixed light and one fixed dark color scheme, a shared
 * typography set, and a composable that wraps content in MaterialTheme. DeckTheme turns its theme
 * string into a single dark flag. That flag picks the color scheme and also the default content
 * color that descendants read. Both schemes and the typography are built once at file level and
 * reused on every recomposition.
 */
package com.alteria.app.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Light palette; any color role not named here keeps the lightColorScheme default.
 */
private val Light: ColorScheme = lightColorScheme(
    primary = Color(0xFF4463B0),
    onPrimary = Color.White,
    primaryContainer = Color(0xFFE4ECFF),
    onPrimaryContainer = Color(0xFF263E77),
    secondary = Color(0xFF606E89),
    secondaryContainer = Color(0xFFE7EDF9),
    onSecondaryContainer = Color(0xFF324D86),
    tertiary = Color(0xFF78658E),
    background = Color(0xFFF3F5F9),
    onBackground = Color(0xFF202736),
    surface = Color(0xFFFFFFFF),
    onSurface = Color(0xFF202736),
    surfaceVariant = Color(0xFFEDF1F7),
    onSurfaceVariant = Color(0xFF5D687B),
    error = Color(0xFFAB4C4B),
    outline = Color(0xFF7E899F),
    outlineVariant = Color(0xFFDCE2EC),
    surfaceContainer = Color(0xFFEBEFF5),
    surfaceContainerHigh = Color(0xFFE4EAF3),
)

/**
 * Dark counterpart of Light with the same roles set, so both schemes cover the same set of
 * explicit roles.
 */
private val Dark: ColorScheme = darkColorScheme(
    primary = Color(0xFFAFC3FF),
    onPrimary = Color(0xFF24375E),
    primaryContainer = Color(0xFF2F4166),
    onPrimaryContainer = Color(0xFFDDE6FF),
    secondary = Color(0xFFB2BFD9),
    secondaryContainer = Color(0xFF2B374D),
    onSecondaryContainer = Color(0xFFC4D1EF),
    tertiary = Color(0xFFC8B4E0),
    background = Color(0xFF171C26),
    onBackground = Color(0xFFE6EAF3),
    surface = Color(0xFF222A37),
    onSurface = Color(0xFFE6EAF3),
    surfaceVariant = Color(0xFF2B3443),
    onSurfaceVariant = Color(0xFFAFB9CD),
    error = Color(0xFFFFB4AD),
    outline = Color(0xFF8692A7),
    outlineVariant = Color(0xFF394457),
    surfaceContainer = Color(0xFF252E3C),
    surfaceContainerHigh = Color(0xFF303B4C),
)

/**
 * Only these seven styles are customized; all other Typography slots keep Material defaults. The
 * headline uses negative letter spacing to tighten large text.
 */
private val DeckTypography = Typography(
    headlineLarge = TextStyle(
        fontSize = 30.sp, lineHeight = 40.sp, fontWeight = FontWeight.SemiBold,
        letterSpacing = (-0.8).sp, fontFamily = FontFamily.SansSerif,
    ),
    titleLarge = TextStyle(fontSize = 22.sp, lineHeight = 30.sp, fontWeight = FontWeight.SemiBold),
    titleMedium = TextStyle(fontSize = 16.sp, lineHeight = 24.sp, fontWeight = FontWeight.SemiBold),
    bodyLarge = TextStyle(fontSize = 16.sp, lineHeight = 27.sp),
    bodyMedium = TextStyle(fontSize = 14.sp, lineHeight = 22.sp),
    bodySmall = TextStyle(fontSize = 12.sp, lineHeight = 18.sp),
    labelLarge = TextStyle(fontSize = 14.sp, lineHeight = 20.sp, fontWeight = FontWeight.Medium),
)

@Composable
fun DeckTheme(theme: String, content: @Composable () -> Unit) {
    // Only the exact lowercase strings "dark" and "light" force a mode; any other value, such as
    // "system", "Dark" or an empty string, follows the device's current dark-mode setting.
    val dark = when (theme) {
        "dark" -> true
        "light" -> false
        else -> isSystemInDarkTheme()
    }
    // The same dark flag chooses both the scheme and the content color, so text ink always matches
    // the scheme's surface.
    MaterialTheme(
        colorScheme = if (dark) Dark else Light,
        typography = DeckTypography,
        content = {
            // Text and icons default to the scheme's onSurface ink.
            CompositionLocalProvider(
                LocalContentColor provides (if (dark) Dark else Light).onSurface,
                content = content,
            )
        },
    )
}
