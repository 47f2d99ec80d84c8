/*
 * Sets the shared showUpdateDialog Compose state to true; repeated calls leave it true.
 */
package com.renriro.app.ui.screens

import androidx.compose.runtime.MutableState

internal class ShowUpdateDialogOnClick(
    private val showUpdateDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showUpdateDialog.value = true
    }
}
