/*
 * Draws a back-arrow icon button in the primary text colour that calls the given back callback on
 * click; the auto-mirrored arrow flips in right-to-left layouts.
 */
package com.renriro.app.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import com.renriro.app.ui.theme.textPrimary

internal class BackButtonContent(
    private val onBack: () -> Unit,
) {
    @Composable
    fun Content() {
        IconButton(onClick = onBack) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back", tint = textPrimary)
        }
    }
}
