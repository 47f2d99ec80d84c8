/*
 * Clears the exit-dialog flag, then calls the room-select callback, in that order, on each
 * invocation.
 */
package com.renriro.app.ui.screens

import androidx.compose.runtime.MutableState

internal class ExitDialogRoomSelectAction(
    private val onRoomSelect: () -> Unit,
    private val showExitDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showExitDialog.value = false
        onRoomSelect()
    }
}
