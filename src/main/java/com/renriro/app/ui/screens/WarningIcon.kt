/*
 * Draws the filled warning icon tinted red500 at the default size, with no content description, so
 * it is not announced on its own.
 */
package com.renriro.app.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.renriro.app.ui.theme.red500

@Composable
internal fun WarningIcon() {
    Icon(
        Icons.Default.Warning, contentDescription = null,
        tint = red500,
    )
}
