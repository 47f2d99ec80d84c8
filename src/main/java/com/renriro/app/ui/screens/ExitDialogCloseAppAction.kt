/*
 * Clears the exit-dialog flag, then calls the close-app callback, in that order, on each
 * invocation.
 */
package com.renriro.app.ui.screens

import androidx.compose.runtime.MutableState

internal class ExitDialogCloseAppAction(
    private val onCloseApp: () -> Unit,
    private val showExitDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showExitDialog.value = false
        onCloseApp()
    }
}
