/*
 * Function object that sets the shared panic-confirmation state to false on every invocation.
 */
package com.renriro.app.ui.screens

import androidx.compose.runtime.MutableState

internal class ClosePanicConfirmAction(
    private val showPanicConfirm: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showPanicConfirm.value = false
    }
}
