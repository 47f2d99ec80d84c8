/*
 * Function object that sets the shared delete-confirmation state to false on every invocation.
 */
package com.renriro.app.ui.screens

import androidx.compose.runtime.MutableState

internal class CloseDeleteConfirmAction(
    private val showDeleteConfirm: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showDeleteConfirm.value = false
    }
}
