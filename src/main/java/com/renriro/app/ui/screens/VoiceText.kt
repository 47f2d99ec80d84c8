/*
 * Shows the word Voice in medium weight, taking the rest of its style and color from the
 * surrounding text.
 */
package com.renriro.app.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

@Composable
internal fun VoiceText() {
    Text("Voice", fontWeight = FontWeight.Medium)
}
