/*
 * Writes each new toggle value straight into the shared hasPin state.
 */
package com.renriro.app.ui.screens

import androidx.compose.runtime.MutableState

internal class HasPinChange( private val hasPin: MutableState<Boolean>) : (Boolean) -> Unit {
    override fun invoke(it: Boolean) {
        hasPin.value = it
    }
}
