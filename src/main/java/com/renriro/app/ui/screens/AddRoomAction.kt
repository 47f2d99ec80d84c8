/*
 * Draws a cyan plus icon button inside a row; a click only sets the shared dialog flag to true and
 * never sets it back to false.
 */
package com.renriro.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.renriro.app.ui.theme.cyan400

internal class AddRoomAction(private val showCreateDialog: MutableState<Boolean>) {
    @Composable
    fun RowScope.Content() {
        // remember keeps the same click lambda across recompositions instead of making a new one
        // each time.
        IconButton(onClick = remember { { showCreateDialog.value = true } }) {
            Icon(Icons.Default.Add, "New room", tint = cyan400)
        }
    }
}
