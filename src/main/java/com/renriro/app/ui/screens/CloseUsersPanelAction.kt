/*
 * Function object that sets the shared users-panel state to false on every invocation.
 */
package com.renriro.app.ui.screens

import androidx.compose.runtime.MutableState

internal class CloseUsersPanelAction(
    private val showUsersPanel: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showUsersPanel.value = false
    }
}
