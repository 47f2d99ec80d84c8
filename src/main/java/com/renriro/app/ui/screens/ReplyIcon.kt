/*
 * Draws the filled reply icon at 16 dp, tinted onSurfaceDim, with Reply as the label screen
 * readers announce.
 */
package com.renriro.app.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Reply
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.renriro.app.ui.theme.onSurfaceDim

/**
 * Private, so only code in this file can call it.
 */
@Composable
private fun ReplyIcon() {
    Icon(
        Icons.Default.Reply, contentDescription = "Reply",
        modifier = Modifier.size(16.dp), tint = onSurfaceDim,
    )
}
