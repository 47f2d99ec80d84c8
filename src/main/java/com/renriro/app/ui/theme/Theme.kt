/*
 * Maps the app's colour constants onto a Material 3 dark scheme and applies it, so composables
 * inside IntercomTheme read these colours from MaterialTheme.
 */
package com.renriro.app.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable

/**
 * Roles not set here keep darkColorScheme's defaults; surfaceContainer and surfaceContainerHigh
 * both use surface1.
 */
private val darkScheme = darkColorScheme(
    primary = cyan400,
    onPrimary = surface0,
    primaryContainer = cyan900,
    onPrimaryContainer = textPrimary,
    secondary = green500,
    tertiary = yellow400,
    error = red500,
    background = surface0,
    onBackground = onSurface,
    surface = surface0,
    onSurface = onSurface,
    surfaceVariant = surface2,
    onSurfaceVariant = onSurfaceDim,
    surfaceContainer = surface1,
    surfaceContainerHigh = surface1,
    surfaceContainerHighest = surface2,
)

@Composable
fun IntercomTheme(content: @Composable () -> Unit) {
    // There is no light scheme, so the same dark colours apply whatever the system setting.
    MaterialTheme(colorScheme = darkScheme, content = content)
}
