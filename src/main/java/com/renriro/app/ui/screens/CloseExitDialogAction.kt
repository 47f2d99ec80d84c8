/*
 * Function object that sets the shared exit-dialog state to false on every invocation.
 */
package com.renriro.app.ui.screens

import androidx.compose.runtime.MutableState

internal class CloseExitDialogAction(
    private val showExitDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showExitDialog.value = false
    }
}
