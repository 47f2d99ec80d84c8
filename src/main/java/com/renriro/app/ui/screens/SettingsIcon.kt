/*
 * Draws the filled settings icon tinted onSurfaceDim at the default size, labelled Settings for
 * screen readers, and private to this file.
 */
package com.renriro.app.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.renriro.app.ui.theme.onSurfaceDim

@Composable
private fun SettingsIcon() {
    Icon(
        Icons.Default.Settings,
        contentDescription = "Settings",
        tint = onSurfaceDim,
    )
}
