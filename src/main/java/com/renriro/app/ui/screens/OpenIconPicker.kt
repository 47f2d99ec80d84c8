/*
 * Raises the shared showIconPicker flag, which IconPickerColumn clears after a pick.
 */
package com.renriro.app.ui.screens

import androidx.compose.runtime.MutableState

internal class OpenIconPicker(private val showIconPicker: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showIconPicker.value = true
    }
}
