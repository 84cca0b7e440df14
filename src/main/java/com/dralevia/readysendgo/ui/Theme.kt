/*
 * Defines the brand colours, two fixed Material 3 colour schemes (light and dark) and a composable
 * that wraps content in whichever scheme the caller picks. Slots not set in a scheme keep the
 * defaults from lightColorScheme or darkColorScheme.
 */
package com.dralevia.readysendgo.ui

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// ---- Theming: brand colours and fixed light / dark palettes ----
val Teal = Color(0xFF00897B)
val Orange = Color(0xFFF57C00)
/**
 * In the light scheme, Teal is the primary colour and Raspberry the tertiary colour.
 */
val Raspberry = Color(0xFFC2185B)
/**
 * Each role comes with its matching on- colour, which is used for content drawn over that role.
 */
private val LightColors = lightColorScheme(
    primary = Teal, onPrimary = Color.White, primaryContainer = Color(0xFFB2DFDB), onPrimaryContainer = Color(0xFF00332E),
    secondary = Color(0xFFE65100), onSecondary = Color.White, secondaryContainer = Color(0xFFFFE0B2), onSecondaryContainer = Color(0xFF4A2800),
    tertiary = Raspberry, onTertiary = Color.White, tertiaryContainer = Color(0xFFF8BBD0), onTertiaryContainer = Color(0xFF4A0A24),
    background = Color(0xFFF6FAF9), onBackground = Color(0xFF171D1C), surface = Color(0xFFF6FAF9), onSurface = Color(0xFF171D1C),
    surfaceVariant = Color(0xFFDAE5E2), onSurfaceVariant = Color(0xFF3F4947),
    error = Color(0xFFB3261E),
    outline = Color(0xFF6F7977), outlineVariant = Color(0xFFBEC9C6),
    surfaceContainer = Color(0xFFEAEFED), surfaceContainerHigh = Color(0xFFE4EAE8), surfaceContainerHighest = Color(0xFFDEE4E2),
    surfaceContainerLow = Color(0xFFF0F5F3), surfaceContainerLowest = Color(0xFFFFFFFF),
)
/**
 * The dark palette uses literal colours, not Teal or Raspberry, so editing those constants changes
 * only the light palette. Container pairs swap between modes: for example, 0xFFB2DFDB is
 * primaryContainer in light mode and onPrimaryContainer in dark mode.
 */
private val DarkColors = darkColorScheme(
    primary = Color(0xFF4DB6AC), onPrimary = Color(0xFF003731), primaryContainer = Color(0xFF005048), onPrimaryContainer = Color(0xFFB2DFDB),
    secondary = Color(0xFFFFB74D), onSecondary = Color(0xFF4A2800), secondaryContainer = Color(0xFF6A3C00), onSecondaryContainer = Color(0xFFFFE0B2),
    tertiary = Color(0xFFF06292), onTertiary = Color(0xFF4A0A24), tertiaryContainer = Color(0xFF7A1840), onTertiaryContainer = Color(0xFFF8BBD0),
    background = Color(0xFF101414), onBackground = Color(0xFFDEE4E2), surface = Color(0xFF101414), onSurface = Color(0xFFDEE4E2),
    surfaceVariant = Color(0xFF3F4947), onSurfaceVariant = Color(0xFFBEC9C6),
    error = Color(0xFFF2B8B5),
    outline = Color(0xFF899391), outlineVariant = Color(0xFF3F4947),
    surfaceContainer = Color(0xFF1B2120), surfaceContainerHigh = Color(0xFF252B2A), surfaceContainerHighest = Color(0xFF303635),
    surfaceContainerLow = Color(0xFF171D1C), surfaceContainerLowest = Color(0xFF0B0F0E),
)

@Composable
fun RsgTheme(dark: Boolean, content: @Composable () -> Unit) {
    // Picks the dark palette when dark is true and the light one otherwise; nothing here reads the
    // system setting, so the caller must supply the flag.
    MaterialTheme(colorScheme = if (dark) DarkColors else LightColors, content = content)
}
