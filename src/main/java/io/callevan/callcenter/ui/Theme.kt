/*
 * Builds a light Material 3 color scheme from a fixed set of palette colors and applies it, with
 * default typography, to the content passed to CallcenterTheme. The palette values are public, but
 * the scheme is private, so composables reach it only through MaterialTheme.colorScheme inside
 * CallcenterTheme.
 */
package io.callevan.callcenter.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

val CallcenterBlue = Color(0xFF0066A4)

val CallcenterBlueDark = Color(0xFF004C7A)

val CallcenterBlueMuted = Color(0xFF3385B6)

val CallcenterBlueContainer = Color(0xFFDDEFF8)

val CallcenterBackground = Color(0xFFEAEAEA)

val CallcenterSurface = Color(0xFFF8F8F8)

val CallcenterField = Color(0xFFF4F4F4)

val CallcenterText = Color(0xFF1F2937)

val CallcenterSecondaryText = Color(0xFF7C7C7C)

val CallcenterOutline = Color(0xFFD1D5DB)

/**
 * The container color backs both primary and secondary containers, and the dark shade is the
 * content color on both, so editing either value changes both roles.
 */
private val ColorScheme = lightColorScheme(
    primary = CallcenterBlue,
    onPrimary = Color.White,
    primaryContainer = CallcenterBlueContainer,
    onPrimaryContainer = CallcenterBlueDark,
    secondary = CallcenterBlueMuted,
    onSecondary = Color.White,
    secondaryContainer = CallcenterBlueContainer,
    onSecondaryContainer = CallcenterBlueDark,
    background = CallcenterBackground,
    onBackground = CallcenterText,
    surface = CallcenterSurface,
    onSurface = CallcenterText,
    surfaceVariant = CallcenterField,
    onSurfaceVariant = CallcenterSecondaryText,
    outline = CallcenterOutline,
)

@Composable
fun CallcenterTheme(content: @Composable () -> Unit) {
    // Typography() keeps the Material 3 default text styles, so only colors differ from the
    // defaults.
    MaterialTheme(
        colorScheme = ColorScheme,
        typography = Typography(),
        content = content,
    )
}
