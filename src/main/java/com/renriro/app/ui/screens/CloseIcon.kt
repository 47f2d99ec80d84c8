/*
 * Draws the filled close icon shrunk to 14 dp and tinted with the theme's onSurfaceDim color.
 */
package com.renriro.app.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.renriro.app.ui.theme.onSurfaceDim

@Composable
internal fun CloseIcon() {
    // The Cancel description is what screen readers announce, since the icon itself has no visible
    // text.
    Icon(
        Icons.Default.Close, contentDescription = "Cancel",
        modifier = Modifier.size(14.dp), tint = onSurfaceDim,
    )
}
