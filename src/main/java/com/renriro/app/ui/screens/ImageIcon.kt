/*
 * Draws the filled image icon tinted onSurfaceDim at the default size; screen readers announce it
 * as Send image.
 */
package com.renriro.app.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Image
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.renriro.app.ui.theme.onSurfaceDim

@Composable
internal fun ImageIcon() {
    Icon(
        Icons.Default.Image, contentDescription = "Send image",
        tint = onSurfaceDim,
    )
}
