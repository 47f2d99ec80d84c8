/*
 * Draws the filled delete-forever icon tinted red500 at the default icon size, with no content
 * description, so it is not announced.
 */
package com.renriro.app.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DeleteForever
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.renriro.app.ui.theme.red500

@Composable
internal fun DeleteForeverIcon() {
    Icon(
        Icons.Default.DeleteForever, contentDescription = null,
        tint = red500,
    )
}
