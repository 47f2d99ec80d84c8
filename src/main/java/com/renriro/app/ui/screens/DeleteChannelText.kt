/*
 * Shows the label Delete Channel in red500, with the rest of the text style taken from its
 * surroundings.
 */
package com.renriro.app.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.renriro.app.ui.theme.red500

@Composable
internal fun DeleteChannelText() {
    Text("Delete Channel", color = red500)
}
