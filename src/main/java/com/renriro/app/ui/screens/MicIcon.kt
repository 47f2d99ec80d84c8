/*
 * Draws the filled microphone icon at a fixed 16 dp with no content description, tinted with the
 * surrounding content color by default.
 */
package com.renriro.app.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun MicIcon() {
    Icon(
        Icons.Default.Mic, contentDescription = null,
        modifier = Modifier.size(16.dp),
    )
}
