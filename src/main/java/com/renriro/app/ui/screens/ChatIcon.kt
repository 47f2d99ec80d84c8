/*
 * Draws the filled chat icon at a fixed 16 dp square with no content description, so screen
 * readers skip it and take its meaning from nearby text.
 */
package com.renriro.app.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun ChatIcon() {
    Icon(
        Icons.Default.Chat, contentDescription = null,
        modifier = Modifier.size(16.dp),
    )
}
